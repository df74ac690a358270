/*
 * Holds one bootstrap server entry, checked when built: the id must not be blank, and the endpoint
 * must be host:port with an optional scheme. A present ssl block is replaced by its
 * Ssl.withDefaults form; getHostPort gives the address without the scheme.
 */
package io.confluent.gateway.config.streamingdomain;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.config.ssl.Ssl;

import lombok.Builder;
import lombok.NonNull;

@Builder
public record BootstrapServer(@NonNull String id, @NonNull String endpoint, Ssl ssl) {
    public BootstrapServer {

        if (id.isBlank()) {
            throw new GatewayConfigParseException("Bootstrap server ID cannot be null or empty");
        }

        // The host part may not contain a colon, and the port must be digits.
        if (endpoint.isBlank() || !endpoint.matches("^([A-Za-z_]+://)?[^:]+:\\d+$")) {
            throw new GatewayConfigParseException("Bootstrap server endpoint must be in the format PROTOCOL://host:port or host:port. " +
                    "e.g PLAINTEXT://localhost:9092 or localhost:9092. Invalid endpoint: " + endpoint);
        } 
        ssl = ssl == null ? null : Ssl.withDefaults(ssl, false);
    }

    public String getHostPort() {
        String[] parts = endpoint.split("://", 2);
        return parts.length > 1 ? parts[1] : parts[0];
    }

    @Override
    @NonNull
    public String toString() {
        return "BootstrapServer[id=" + id + ", endpoint=" + endpoint + "]";
    }
   
}
