// Stand-in for the framework's EntityService.
package com.af.v4.system.common.jpa.service;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class EntityService {
    private final JdbcTemplate jdbcTemplate;

    public EntityService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void partialSave(String tableName, JSONObject row) {
        Map<String, Object> values = row.toMap();
        jdbcTemplate.update("insert into %s (%s) values (%s)".formatted(tableName, String.join(", ", values.keySet()),
                String.join(", ", Collections.nCopies(values.size(), "?"))), values.values().toArray());
    }
}
