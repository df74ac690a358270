/*
 * Describes the admin HTTP endpoint setup and normalises it at construction. The compact
 * constructor validates supplied values, then replaces each missing one except commonTags with a
 * default, so the builder and direct construction both yield a populated record.
 */
package io.confluent.gateway.config.admin;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Builder;
import lombok.NonNull;

/**
 * Encapsulates the configuration for the proxy's admin HTTP endpoints (e.g., metrics).
 */
@Builder
public record Admin(
        String bindAddress,
        Integer port,
        Endpoints endpoints,
        List<String> jvmMetrics,
        Map<String, String> commonTags,
        HttpServerConfig httpServer
) {
    public static final String DEFAULT_BIND_ADDRESS = "0.0.0.0";
    public static final int DEFAULT_PORT = 9190;
    /**
     * Used as a whole when jvmMetrics is omitted; an explicitly empty list is kept as given.
     */
    public static final List<String> DEFAULT_JVM_METRICS = List.of(
            "JvmGcMetrics",
            "JvmMemoryMetrics",
            "JvmThreadMetrics",
            "ProcessorMetrics",
            "UptimeMetrics"
    );

    /**
     * Validation runs before defaults, so only user values are checked; e.g. port 0 or 70000
     * fails, a whitespace-only bindAddress fails, and a null port becomes 9190.
     */
    public Admin {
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
        bindAddress = Objects.requireNonNullElse(bindAddress, DEFAULT_BIND_ADDRESS);
        port = Objects.requireNonNullElse(port, DEFAULT_PORT);
        endpoints = Objects.requireNonNullElseGet(endpoints, Endpoints::new);
        jvmMetrics = Objects.requireNonNullElse(jvmMetrics, DEFAULT_JVM_METRICS);
        httpServer = Objects.requireNonNullElseGet(httpServer, HttpServerConfig::new);
    }

    @Override
    @NonNull
    public String toString() {
        // port can be formatted with %d because the constructor never leaves it null; commonTags
        // may still print as null.
        return String.format("Admin[bindAddress='%s', port=%d, endpoints=%s, jvmMetrics=%s, commonTags=%s, httpServer=%s]",
                bindAddress(), port(), endpoints(), jvmMetrics(), commonTags(), httpServer());
    }
}
