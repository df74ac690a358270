package io.confluent.gateway.config.ssl;

/**
 * Represents the client authentication mode for SSL/TLS connections.
 */
public enum ClientAuth {
  /**
   * Require and verify client certificate.
   */
  REQUIRED,
  /**
   * Request client certificate but don't require it.
   */
  REQUESTED,
  /**
   * No mutual authentication - only server presents certificate.
   */
  NONE;

  /**
   * Applied by Ssl.withDefaults when clientAuth is unset; any other mode needs a truststore.
   */
  public static final ClientAuth DEFAULT = NONE;
}
