/*
 * Wraps the single required gateway block as the document root; withDefaults rejects a null root,
 * then rebuilds it around Gateway.withDefaults so every parsed config has defaults applied.
 */
package io.confluent.gateway.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import lombok.NonNull;

@JsonPropertyOrder("gateway")
public record GatewayConfiguration(
        @JsonProperty(required = true)
        @NonNull
        Gateway gateway
) {
    public static GatewayConfiguration withDefaults(GatewayConfiguration config) {
        if (config == null) {
            throw new IllegalArgumentException("Gateway configuration cannot be null");
        }

        return new GatewayConfiguration(Gateway.withDefaults(config.gateway()));
    }
}
