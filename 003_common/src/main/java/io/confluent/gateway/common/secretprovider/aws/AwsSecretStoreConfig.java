/*
 * Holds AWS secret-store settings bound from JSON and, through the inherited toMap, flattens them
 * into dotted configuration keys taken from CONFIG_KEYS. Null strings are dropped, while useJson,
 * being a primitive, is always emitted: with only region set to "r1", toMap yields {aws.region=r1,
 * use.json=false}.
 */
package io.confluent.gateway.common.secretprovider.aws;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.record.MappableRecord;

import java.util.Map;

/**
 * Configuration for AWS Secret Manager.
 */
public record AwsSecretStoreConfig(
        @JsonProperty String region,
        @JsonProperty String accessKey,
        @JsonProperty String secretKey,
        @JsonProperty String prefixPath,
        @JsonProperty String endpointOverride,
        @JsonProperty(defaultValue = "false") boolean useJson,
        @JsonProperty String separator
) implements MappableRecord {
    /**
     * Six of the seven components are mapped; separator has no entry, so toMap never emits it even
     * when it is set. Map.ofEntries makes this map immutable and would fail class initialisation
     * on a duplicate field name.
     */
    private static final Map<String, String> CONFIG_KEYS = Map.ofEntries(
            Map.entry("accessKey", "aws.access.key"),
            Map.entry("region", "aws.region"),
            Map.entry("secretKey", "aws.secret.key"),
            Map.entry("prefixPath", "secret.prefix"),
            Map.entry("useJson", "use.json"),
            Map.entry("endpointOverride", "endpoint.override")
    );

    @Override
    public Map<String, String> getConfigKeyMap() {
        return CONFIG_KEYS;
    }

    @JsonProperty
    public String region() {
        return region;
    }

    @JsonProperty
    public String accessKey() {
        return accessKey;
    }

    @JsonProperty
    public String secretKey() {
        return secretKey;
    }

    @JsonProperty
    public String prefixPath() {
        return prefixPath;
    }

    @JsonProperty
    public String endpointOverride() {
        return endpointOverride;
    }

    @JsonProperty(defaultValue = "false")
    public boolean useJson() {
        return useJson;
    }

    @JsonProperty
    public String separator() {
        return separator;
    }
}
