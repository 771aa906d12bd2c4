// Stand-in for the Nacos registry: the settings' map af.registry.
package com.af.v4.system.common.core.service;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class NacosService {
    private final Environment environment;

    public NacosService(Environment environment) {
        this.environment = environment;
    }

    public boolean isServiceRegistered(String name) {
        return environment.containsProperty("af.registry." + name);
    }
}
