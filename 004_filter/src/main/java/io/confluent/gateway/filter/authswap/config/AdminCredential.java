package io.confluent.gateway.filter.authswap.config;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Configuration record for static admin credentials.
 */
public record AdminCredential(
    @JsonProperty String username,
    @JsonProperty String password
) {
}
