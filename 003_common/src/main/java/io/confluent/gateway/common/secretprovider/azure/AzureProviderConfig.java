/*
 * Pairs the "type" discriminator with the Azure Key Vault settings and is chosen through
 * ProviderConfig's "type" mapping. Both getters restate required=true, so Jackson treats the two
 * members as mandatory.
 */
package io.confluent.gateway.common.secretprovider.azure;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.secretprovider.ProviderConfig;

/**
 * Configuration for Azure secret store provider.
 */
public record AzureProviderConfig(
        @JsonProperty(required = true)
        String type,
        @JsonProperty(required = true)
        AzureSecretStoreConfig config
) implements ProviderConfig {

    @Override
    @JsonProperty(required = true)
    public String type() {
        return type;
    }

    @JsonProperty(required = true)
    public AzureSecretStoreConfig config() {
        return config;
    }
}
