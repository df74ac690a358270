/*
 * Describes a TLS setup made of an optional truststore and keystore plus a client-auth mode.
 * withDefaults builds a normalized copy in which each present store is filled in by its own
 * withDefaults.
 */
package io.confluent.gateway.config.ssl;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import lombok.NonNull;

public record Ssl(boolean ignoreTrust,
                  @JsonProperty("truststore") Truststore truststore,
                  @JsonProperty("keystore") Keystore keystore,
                  @JsonProperty("clientAuth") ClientAuth clientAuth) {

  /**
   * Creates an Ssl configuration without client authentication.
   */
  public Ssl(boolean ignoreTrust, Truststore truststore, Keystore keystore) {
    this(ignoreTrust, truststore, keystore, ClientAuth.NONE);
  }

  public static Ssl withDefaults(Ssl ssl) {
    return withDefaults(ssl, true);
  }

  public static Ssl withDefaults(Ssl ssl, boolean requireTrustOptions) {

    var defaultTruststore = ssl.truststore != null ? Truststore.withDefaults(ssl.truststore) : null;
    var defaultKeystore = ssl.keystore != null ? Keystore.withDefaults(ssl.keystore) : null;
    // Stays null when requireTrustOptions is false, so the returned copy then drops any configured
    // clientAuth and skips the truststore check.
    ClientAuth defaultClientAuth = null;

    if (requireTrustOptions) {
      // Resolve client auth: default to ClientAuth.DEFAULT if not explicitly set
      defaultClientAuth = ssl.clientAuth != null ? ssl.clientAuth : ClientAuth.DEFAULT;

      // Validate: if client auth is requested, truststore must be configured
      if (defaultClientAuth != ClientAuth.NONE && ssl.truststore() == null) {
        throw new GatewayConfigParseException("ClientAuth requires a truststore to be configured");
      }
    }

    return new Ssl(ssl.ignoreTrust, defaultTruststore, defaultKeystore, defaultClientAuth);
  }

  @Override
  @NonNull
  public String toString() {
    var sb = new StringBuilder("Ssl[");
    sb.append("ignoreTrust=")
            .append(ignoreTrust);
    sb.append(", truststore=").append(truststore);
    sb.append(", keystore=").append(keystore);
    // clientAuth is null after withDefaults(ssl, false), so it is left out of the text in that
    // case.
    if (clientAuth != null) {
      sb.append(", clientAuth=").append(clientAuth);
    }
    sb.append(']');
    return sb.toString();
  }
}
