/*
 * Binds keystore settings from JSON, where location is required and never null; withDefaults
 * rebuilds the record with the effective type and location from Store and validates it before
 * returning.
 */
package io.confluent.gateway.config.ssl;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.config.secret.PasswordProvider;

import lombok.Builder;
import lombok.NonNull;

@Builder
public record Keystore(
    @JsonProperty String type,
    @JsonProperty(value = "location", required = true) @NonNull String location,
    @JsonProperty PasswordProvider password,
    @JsonProperty PasswordProvider keyPassword)
    implements Store {

  public static Keystore withDefaults(@NonNull Keystore keystore) {
    // Both passwords are copied unchanged; only type and location are resolved.
    final Keystore newKeyStore = Keystore.builder()
        .type(keystore.getEffectiveType())
        .location(keystore.getEffectiveLocation())
        .password(keystore.password())
        .keyPassword(keystore.keyPassword())
        .build();
    // Validation runs on the rebuilt copy, so it sees the effective values.
    newKeyStore.validate();
    return newKeyStore;
  }
}
