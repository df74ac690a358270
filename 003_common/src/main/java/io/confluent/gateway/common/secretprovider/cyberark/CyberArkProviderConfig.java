/*
 * Pairs the "type" discriminator with the CyberArk store settings and is selected when
 * ProviderConfig's subtype mapping sees "CyberArk". Both getters restate required=true for
 * Jackson.
 */
package io.confluent.gateway.common.secretprovider.cyberark;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.secretprovider.ProviderConfig;

/**
 * Configuration for CyberArk secret store provider.
 */
public record CyberArkProviderConfig(
        @JsonProperty(required = true)
        String type,
        @JsonProperty(required = true)
        CyberArkSecretStoreConfig config
) implements ProviderConfig {

    @Override
    @JsonProperty(required = true)
    public String type() {
        return type;
    }

    @JsonProperty(required = true)
    public CyberArkSecretStoreConfig config() {
        return config;
    }
}
