/*
 * Deserialized sasl block that holds the mechanism name and optional extension headers.
 * Construction fails unless the mechanism is OAUTHBEARER in any letter case.
 */
package io.confluent.gateway.filter.saslextension.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * @param mechanism the mechanisms supported.
 * @param extensionHeaders the sasl extensions to push.
 */
public record Sasl(@JsonProperty(required = true) String mechanism, @JsonProperty Map<String, String> extensionHeaders) {

    public Sasl {
        // A null mechanism throws NullPointerException here instead of the
        // IllegalArgumentException.
        if(!mechanism.equalsIgnoreCase("OAUTHBEARER")){
            throw new IllegalArgumentException("Only OAUTHBEARER is supported for injecting parameters for cluster authentication.");
        }
    }

    @JsonProperty(required = true)
    @Override
    public String mechanism() {
        return mechanism;
    }

    @JsonProperty
    @Override
    public Map<String, String> extensionHeaders() {
        return extensionHeaders;
    }
}
