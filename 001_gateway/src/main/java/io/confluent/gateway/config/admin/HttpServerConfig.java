/*
 * Settings for the HTTP server behind the admin endpoints; the compact constructor checks any
 * supplied port and bindAddress, then fills every null field, so each instance reports enabled,
 * address and port.
 */
package io.confluent.gateway.config.admin;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import lombok.NonNull;

/**
 * Configuration for the HTTP server that exposes admin endpoints.
 */
public record HttpServerConfig(
        Boolean enabled,
        String bindAddress,
        Integer port
) {
    public static final boolean DEFAULT_ENABLED = true;
    public static final String DEFAULT_BIND_ADDRESS = "0.0.0.0";
    /**
     * Distinct from Admin's default port of 9190.
     */
    public static final int DEFAULT_PORT = 9180;

    /**
     * Validation precedes defaults; an explicit enabled=false is kept and only a missing value
     * becomes true.
     */
    public HttpServerConfig {
        // Validate port if provided
        if (port != null && (port < 1 || port > 65535)) {
            throw new GatewayConfigParseException(
                    "Port must be between 1 and 65535, got: " + port);
        }

        // Validate bindAddress if provided
        if (bindAddress != null && bindAddress.trim().isEmpty()) {
            throw new GatewayConfigParseException("bindAddress cannot be empty");
        }

        // Apply defaults
        enabled = enabled != null ? enabled : DEFAULT_ENABLED;
        bindAddress = bindAddress != null ? bindAddress : DEFAULT_BIND_ADDRESS;
        port = port != null ? port : DEFAULT_PORT;
    }

    public HttpServerConfig() {
        this(null, null, null);
    }

    @Override
    @NonNull
    public String toString() {
        return String.format("HttpServerConfig[enabled=%s, bindAddress='%s', port=%d]",
                enabled(), bindAddress(), port());
    }
}
