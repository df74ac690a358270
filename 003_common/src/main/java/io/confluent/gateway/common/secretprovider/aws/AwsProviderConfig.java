/*
 * Pairs the "type" discriminator with the AWS store settings. The getters restate required=true,
 * so Jackson treats both members as mandatory on the accessor as well as on the component.
 */
package io.confluent.gateway.common.secretprovider.aws;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.secretprovider.ProviderConfig;

/**
 * Configuration for AWS secret store provider.
 */
public record AwsProviderConfig(
        @JsonProperty(required = true)
        String type,
        @JsonProperty(required = true)
        AwsSecretStoreConfig config
) implements ProviderConfig {

    @Override
    @JsonProperty(required = true)
    public String type() {
        return type;
    }

    @JsonProperty(required = true)
    public AwsSecretStoreConfig config() {
        return config;
    }
}
