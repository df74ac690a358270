package io.confluent.gateway.common.secretprovider.vault;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.secretprovider.ProviderConfig;

/**
 * Configuration for HashiCorp Vault provider.
 * Contains the provider-specific configuration from a JSON config file.
 */
public record VaultProviderConfig(@JsonProperty(required = true) String type,
                                  @JsonProperty(required = true) VaultSecretStoreConfig config) implements ProviderConfig {

    /**
     * Returns the provider type.
     *
     * @return the type
     */
    @Override
    @JsonProperty(required = true)
    public String type() {
        // The accessor is spelled out only to mark the JSON property as required. It returns the
        // record component unchanged.
        return type;
    }

    /**
     * Returns the vault-specific configuration.
     *
     * @return the config
     */
    @JsonProperty(required = true)
    public VaultSecretStoreConfig config() {
        return config;
    }
}
