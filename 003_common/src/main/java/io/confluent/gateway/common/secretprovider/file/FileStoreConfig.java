package io.confluent.gateway.common.secretprovider.file;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.record.MappableRecord;

import java.util.Map;

/**
 * Configuration for File Secret Provider.
 * The default path is /opt/secrets if none is specified.
 */
public record FileStoreConfig(
    @JsonProperty 
    String path,
    @JsonProperty
    String separator
) implements MappableRecord {

    private static final String DEFAULT_PATH = "/opt/secrets";

    @JsonIgnore
    public String getEffectivePath() {
        // Only a null path falls back to /opt/secrets; an empty string is returned as given.
        return path != null ? path : DEFAULT_PATH;
    }

    @Override
    public Map<String, String> getConfigKeyMap() {
        // With an empty key map, toMap() always returns an empty map for this record.
        return Map.of(); // No fields are mapped to config keys
    }

    @JsonProperty
    public String path() {
        return path;
    }

    @JsonProperty
    public String separator() {
        return separator;
    }


}
