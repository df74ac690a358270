package io.confluent.gateway.filter.authswap.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler;

/**
 * Configuration for authentication mechanism used by Gateway to authenticate to Kafka Cluster.
 */
public record ClusterAuth(
    @JsonProperty SaslClient sasl,
    @JsonProperty None none
) {

  /**
   * Exactly one of sasl and none must be set. Both set, or neither, is rejected.
   */
  public ClusterAuth {
    if (Stream.of(sasl, none)
        .filter(Objects::nonNull).count() != 1) {
      throw new IllegalArgumentException(
          "Exactly one of the configs for 'sasl' or 'none' must be provided for cluster authentication.");
    }
  }

  public static ClusterAuth withDefaults(ClusterAuth config) {
    // Defaults are applied only to sasl; none has no fields and is passed through.
    return new ClusterAuth(
        config.sasl() != null ? SaslClient.withDefaults(config.sasl()) : null,
        config.none());
  }

  /**
   * Converts the ClusterAuth configuration to a map of configuration values for the login callback
   * handler. This method includes both the common SASL configurations and any specific
   * configuration needed by the callback handler itself.
   *
   * @param callbackHandler The callback handler
   * @return Map containing the method configuration properties
   * @throws IllegalStateException if called when authentication type is not 'sasl'
   */
  public Map<String, Object> toSaslConfigMap(
      AuthenticateCallbackHandler callbackHandler) {
    if (sasl == null) {
      throw new IllegalStateException(
          "Cannot create SASL config map when cluster authentication is not of type 'sasl'");
    }

    Map<String, Object> configMap = new HashMap<>();

    // Add common SASL configurations
    configMap.put("sasl.login.retry.backoff.ms", sasl.loginRetryBackoffMs());
    configMap.put("sasl.login.retry.backoff.max.ms", sasl.loginRetryBackoffMaxMs());
    // These values are null unless the record went through withDefaults.
    configMap.put("sasl.login.refresh.window.factor", sasl.refreshWindowFactor());
    configMap.put("sasl.login.refresh.window.jitter", sasl.refreshWindowJitter());
    configMap.put("sasl.login.refresh.min.period.seconds", sasl.refreshMinPeriodSeconds());
    configMap.put("sasl.login.refresh.buffer.seconds", sasl.refreshBufferSeconds());

    // Resolve callback handler class
    try {
      // The name is resolved to a Class now, so a misspelled handler class fails here rather than
      // at login.
      Class<?> loginCallbackHandlerClass = Class.forName(sasl.callbackHandlerClass());
      configMap.put("sasl.login.callback.handler.class", loginCallbackHandlerClass);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(
          "Failed to load login callback handler class: " + sasl.callbackHandlerClass(), e);
    }

    // Add SASL configurations specific to login callback handler
    if (callbackHandler instanceof OAuthBearerLoginCallbackHandler) {
      // Requires oauth to be non-null. SaslClient enforces this only for the OAUTHBEARER
      // mechanism, so the handler type and the mechanism must agree.
      configMap.putAll(sasl.oauth().toLoginSaslConfigMap());
    }

    return configMap;
  }
}
