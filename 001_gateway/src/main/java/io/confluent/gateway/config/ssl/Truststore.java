/*
 * Binds truststore settings from JSON, where location is required and never null; withDefaults
 * rebuilds the record with the effective type and location from Store and validates it before
 * returning.
 */
package io.confluent.gateway.config.ssl;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.config.secret.PasswordProvider;

import lombok.Builder;
import lombok.NonNull;

/**
 * SSL truststore configuration for TLS connections.
 */
@Builder
public record Truststore(
    @JsonProperty("type") String type,
    @JsonProperty(value = "location", required = true) @NonNull String location,
    @JsonProperty("password") PasswordProvider password)
    implements Store {

  public static Truststore withDefaults(@NonNull Truststore truststore) {
    // The single password is copied unchanged; only type and location are resolved.
    final Truststore newTrustStore = Truststore.builder()
        .type(truststore.getEffectiveType())
        .location(truststore.getEffectiveLocation())
        .password(truststore.password())
        .build();
    // Validation runs on the rebuilt copy, so it sees the effective values.
    newTrustStore.validate();
    return newTrustStore;
  }
}
