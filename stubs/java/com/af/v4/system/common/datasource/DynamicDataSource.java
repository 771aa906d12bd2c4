// Stand-in for the framework's DynamicDataSource.
package com.af.v4.system.common.datasource;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

@Component
public class DynamicDataSource extends AbstractRoutingDataSource {
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    public DynamicDataSource(DataSourceProperties master, Environment environment) {
        Map<Object, Object> sources = new HashMap<>();
        Binder.get(environment).bind("af.datasources", Bindable.mapOf(String.class, DataSourceProperties.class))
                .orElse(Map.of())
                .forEach((name, properties) -> sources.put(name, properties.initializeDataSourceBuilder().build()));
        sources.put("master", master.initializeDataSourceBuilder().build());
        setTargetDataSources(sources);
        setDefaultTargetDataSource(sources.get("master"));
        setLenientFallback(false);
    }

    public static void withDataSource(String name, Runnable action) {
        String previous = CURRENT.get();
        CURRENT.set(name);
        try {
            action.run();
        } finally {
            CURRENT.set(previous);
        }
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return CURRENT.get();
    }
}
