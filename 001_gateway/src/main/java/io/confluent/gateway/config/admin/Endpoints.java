package io.confluent.gateway.config.admin;

import lombok.NonNull;

/**
 * Configuration for which admin endpoints to enable.
 * 
 * <p>All endpoints default to enabled (true).
 */
public record Endpoints(
        boolean metrics
) {
    /**
     * Used when endpoints is omitted, so metrics stay on unless disabled.
     */
    public Endpoints() {
        this(true);
    }

    @Override
    @NonNull
    public String toString() {
        return "Endpoints[metrics=" + metrics + "]";
    }
}
