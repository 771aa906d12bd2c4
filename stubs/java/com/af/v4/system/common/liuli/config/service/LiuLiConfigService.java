// Stand-in for the framework's config service: JSON files.
package com.af.v4.system.common.liuli.config.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LiuLiConfigService {
    @Value("${af.config-dir}")
    private String configDir;

    public JSONObject get(String name, boolean required) throws IOException {
        Path path = Path.of(configDir, name + ".json");
        if (Files.exists(path)) {
            return new JSONObject(Files.readString(path));
        }
        if (required) {
            throw new IllegalArgumentException("no config named " + name);
        }
        return null;
    }
}
