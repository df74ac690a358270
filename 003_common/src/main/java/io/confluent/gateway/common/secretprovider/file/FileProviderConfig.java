/*
 * Pairs the "type" discriminator with the file store settings, both required. It is chosen when
 * "type" is "File" in ProviderConfig's subtype mapping.
 */
package io.confluent.gateway.common.secretprovider.file;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.secretprovider.ProviderConfig;

/**
 * Configuration for file secret store provider.
 */
public record FileProviderConfig(
    @JsonProperty(required = true)
    String type,
    @JsonProperty(required = true)
    FileStoreConfig config
) implements ProviderConfig {
    @Override
    @JsonProperty(required = true)
    public String type() {
        return type;
    }

    @JsonProperty(required = true)
    public FileStoreConfig config() {
        return config;
    }
}
