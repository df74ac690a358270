package io.confluent.gateway.config.streamingdomain;

/**
 * Represents a streaming domain type at the gateway level
 */
public enum StreamingDomainType {
  KAFKA;

  /**
   * Used by StreamingDomain.withDefaults when the type is omitted.
   */
  public static final StreamingDomainType DEFAULT = KAFKA;
}
