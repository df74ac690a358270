package io.confluent.gateway.common.config;

/**
 * Centralized constants for log field names.
 */
public final class LogKeys {

  private LogKeys() {
    // Private constructor to prevent instantiation
  }

  /**
   * These values are the field names used in log output. Renaming one changes what gets logged.
   */
  public static final String API_KEY = "apiKey";
  public static final String API_VERSION = "apiVersion";
  public static final String CHANNEL = "channel";
  public static final String SASL_MECHANISM = "saslMechanism";
  public static final String REASON = "reason";

}
