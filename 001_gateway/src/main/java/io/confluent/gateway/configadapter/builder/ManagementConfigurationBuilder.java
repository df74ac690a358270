/*
 * Maps the admin settings into two structures: a management block with bind address, port and an
 * optional Prometheus endpoint, and a list of Micrometer hook entries. Both methods return null
 * for a null admin, so callers must handle that case. Insertion-ordered maps keep the emitted keys
 * in a fixed order.
 */
package io.confluent.gateway.configadapter.builder;

import io.confluent.gateway.config.admin.Admin;
import io.confluent.gateway.configadapter.constants.ConfigurationConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ManagementConfigurationBuilder {
    
    public Map<String, Object> build(Admin admin) {
        if (admin == null) {
            return null;
        }
        
        Map<String, Object> managementConfig = new LinkedHashMap<>();
        
        // Both values are copied as they are, and unlike the optional fields below, nulls here are
        // not filtered out.
        managementConfig.put("bindAddress", admin.bindAddress());
        managementConfig.put("port", admin.port());
        
        // The endpoints key appears only when the endpoint is enabled; its value is an empty map
        // keyed by the Prometheus endpoint name.
        if (shouldEnablePrometheusEndpoint(admin)) {
            managementConfig.put("endpoints", Map.of(ConfigurationConstants.PROMETHEUS_ENDPOINT, Map.of()));
        }
        
        return managementConfig;
    }

    public List<Map<String, Object>> buildMicrometerConfig(Admin admin) {
        if (admin == null) {
            return null;
        }
        
        // With neither jvmMetrics nor commonTags set, the result is an empty list, not null; with
        // both set, the binders hook comes first.
        List<Map<String, Object>> micrometerConfig = new ArrayList<>();

        // The null checks matter because Map.of rejects null values with a NullPointerException.
        if (admin.jvmMetrics() != null) {
            Map<String, Object> micrometerJvmMetrics = new LinkedHashMap<>();
            micrometerJvmMetrics.put("type", "StandardBindersHook");
            micrometerJvmMetrics.put("config", Map.of("binderNames", admin.jvmMetrics()));
            micrometerConfig.add(micrometerJvmMetrics);
        }
        
        if (admin.commonTags() != null) {
            Map<String, Object> micrometerTags = new LinkedHashMap<>();
            micrometerTags.put("type", "CommonTagsHook");
            micrometerTags.put("config", Map.of("commonTags", admin.commonTags()));
            micrometerConfig.add(micrometerTags);
        }
        
        return micrometerConfig;
    }
    
    private boolean shouldEnablePrometheusEndpoint(Admin admin) {
        // A missing endpoints block counts as disabled, so metrics() is never called on null.
        return admin.endpoints() != null && 
               admin.endpoints().metrics();
    }
}
