// Stand-in for the framework's logic engine: Groovy scripts here, HTTP to other services.
package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.core.exception.LogicException;

import groovy.json.JsonOutput;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

@Service
public class LogicService {
    private final Environment environment;
    @Value("${af.logic-dir}")
    private String logicDir;

    public LogicService(Environment environment) {
        this.environment = environment;
    }

    public Object run(String logicName, JSONObject params) {
        Path script = Path.of(logicDir, logicName + ".groovy");
        if (!Files.exists(script)) {
            throw new LogicException("业务逻辑[%s]不存在".formatted(logicName), logicName);
        }
        Binding binding = new Binding();
        binding.setVariable("data", params);
        try {
            Object result = new GroovyShell(binding).evaluate(script.toFile());
            return result instanceof Map<?, ?> map ? new JSONObject(JsonOutput.toJson(map)) : result;
        } catch (Exception | AssertionError e) {
            throw new LogicException(e.getMessage(), logicName);
        }
    }

    public JSONObject remoteRun(String service, String logicName, JSONObject params) {
        String answer = RestClient.create(environment.getRequiredProperty("af.registry." + service)).post()
                .uri("/logic/{name}", logicName).contentType(MediaType.APPLICATION_JSON).body(params.toString())
                .retrieve().body(String.class);
        return new JSONObject(answer);
    }
}
