package io.confluent.gateway.filter.authswap.config;

/**
 * Configuration record to explicitly indicate that no authentication is required.
 */
public record None() {
}
