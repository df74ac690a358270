/*
 * Holds CyberArk connection and API-key credentials bound from JSON. The inherited toMap turns the
 * non-null components listed in CONFIG_KEYS into dotted cyberark.* keys.
 */
package io.confluent.gateway.common.secretprovider.cyberark;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.record.MappableRecord;

import java.util.Map;

/**
 * Configuration for CyberArk Secret Manager.
 */
public record CyberArkSecretStoreConfig(
        @JsonProperty(required = true)
        String url,
        @JsonProperty(required = true)
        String account,
        @JsonProperty(required = true)
        String username,
        @JsonProperty(required = true)
        String apiKey,
        @JsonProperty
        Boolean sslVerifyEnabled,
        @JsonProperty(required = true)
        String prefixPath,
        @JsonProperty
        String separator
) implements MappableRecord {
    /**
     * Only five of the seven components are mapped: prefixPath, though required, and separator
     * never appear in the toMap output.
     */
    private static final Map<String, String> CONFIG_KEYS = Map.ofEntries(
            Map.entry("url", "cyberark.url"),
            Map.entry("account", "cyberark.account"),
            Map.entry("username", "cyberark.auth.username"),
            Map.entry("apiKey", "cyberark.auth.apikey"),
            Map.entry("sslVerifyEnabled", "cyberark.ssl.verify.enabled")
    );

    @Override
    public Map<String, String> getConfigKeyMap() {
        return CONFIG_KEYS;
    }

    @JsonProperty(required = true)
    public String url() {
        return url;
    }

    @JsonProperty(required = true)
    public String account() {
        return account;
    }

    @JsonProperty(required = true)
    public String username() {
        return username;
    }

    @JsonProperty(required = true)
    public String apiKey() {
        return apiKey;
    }

    /**
     * Boxed rather than primitive, so an absent flag stays null and toMap omits
     * cyberark.ssl.verify.enabled instead of writing false. When it is set to true, it is written
     * as "true".
     */
    @JsonProperty
    public Boolean sslVerifyEnabled() {
        return sslVerifyEnabled;
    }

    /**
     * Required in JSON yet unmapped, so its value is reachable through this accessor but not
     * through toMap.
     */
    @JsonProperty(required = true)
    public String prefixPath() {
        return prefixPath;
    }

    @JsonProperty
    public String separator() {
        return separator;
    }
}
