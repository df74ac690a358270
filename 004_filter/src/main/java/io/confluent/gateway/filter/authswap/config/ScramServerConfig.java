package io.confluent.gateway.filter.authswap.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.filter.authswap.AuthSwap;
import io.confluent.gateway.filter.authswap.utils.ConfigUtil;

/**
 * SCRAM server configuration.
 *
 * @param scramCredentialsTtlMs          TTL for cached SCRAM credentials in milliseconds
 *                                       Default: 600,000 ms (10 minutes)
 * @param alterScramCredentials          Whether to update credentials
 *                                       Default: false. Set to true to enable credential alteration
 * @param admin                          Admin credentials (optional)
 * @param secretStore                    Secret store configuration
 */
public record ScramServerConfig(
        @JsonProperty Long scramCredentialsTtlMs,
        @JsonProperty Boolean alterScramCredentials,
        @JsonProperty AdminCredential admin,
        @JsonProperty AuthSwap.SecretStoreConfig secretStore
) {
    /**
     * 10 * 60 * 1000 = 600,000 ms.
     */
    private static final Long DEFAULT_SCRAM_CREDENTIALS_TTL_MS = 10 * 60 * 1000L; // 10 minutes

    /**
     * Creates a copy of the given config with defaults applied.
     *
     * @param config the config to apply defaults to
     * @return a new config with defaults applied
     */
    public static ScramServerConfig withDefaults(ScramServerConfig config) {
        // config must be non-null; callers use withDefaultsWhenNull when there is no block. admin
        // and secretStore are passed through with no defaults.
        return new ScramServerConfig(
                ConfigUtil.defaultIfNullOrNegative(config.scramCredentialsTtlMs(), DEFAULT_SCRAM_CREDENTIALS_TTL_MS),
                ConfigUtil.defaultIfNull(config.alterScramCredentials, false),
                config.admin(),
                config.secretStore()
        );
    }
    
    /**
     * Creates a config with only default values applied.
     *
     * @return a new config with default values
     */
    public static ScramServerConfig withDefaultsWhenNull() {
        // alterScramCredentials stays null here rather than false. It becomes false only if this
        // result later goes through withDefaults.
        return new ScramServerConfig(DEFAULT_SCRAM_CREDENTIALS_TTL_MS, null, null, null);
    }

}
