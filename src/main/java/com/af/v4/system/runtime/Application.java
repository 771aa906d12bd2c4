/*
 * Starts the Spring Boot application, scanning components in every package under com.af.v4.system,
 * not only this runtime package.
 */
package com.af.v4.system.runtime;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.af.v4.system")
public class Application {
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
