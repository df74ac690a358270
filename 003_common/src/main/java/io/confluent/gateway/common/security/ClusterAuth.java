/*
 * Settings for how the gateway authenticates to the cluster. A missing strategy becomes
 * PASSTHROUGH. The SASL map helper requires sasl and copies its login retry and refresh settings
 * into Kafka SaslConfigs keys. It loads the login callback handler class by name, and adds OAuth
 * token-endpoint entries only when the caller's handler is the OAuth login handler.
 */
package io.confluent.gateway.common.security;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;

import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler;

@Builder
public record ClusterAuth(
    @JsonProperty
    AuthStrategy auth,
    @JsonProperty
    String secretStore,
    @JsonProperty
    SaslClient sasl,
    @JsonProperty
    None none
) {
  public ClusterAuth {
    // Lets callers read auth without a null check.
    auth = auth == null ? AuthStrategy.DEFAULT : auth;
  }

  public Map<String, Object> toSaslConfigMap(
      final AuthenticateCallbackHandler callbackHandler) {

    // Configs built with none instead of sasl end here.
    if (sasl == null) {
      throw new IllegalStateException(
          "Cannot create SASL config map when cluster authentication is not of type 'sasl'");
    }

    var configMap = new HashMap<String, Object>();
    configMap.put(SaslConfigs.SASL_LOGIN_RETRY_BACKOFF_MS, sasl.loginRetryBackoffMs());
    configMap.put(SaslConfigs.SASL_LOGIN_RETRY_BACKOFF_MAX_MS, sasl.loginRetryBackoffMaxMs());
    configMap.put(SaslConfigs.SASL_LOGIN_REFRESH_WINDOW_FACTOR, sasl.refreshWindowFactor());
    configMap.put(SaslConfigs.SASL_LOGIN_REFRESH_WINDOW_JITTER, sasl.refreshWindowJitter());
    configMap.put(SaslConfigs.SASL_LOGIN_REFRESH_MIN_PERIOD_SECONDS,
        sasl.refreshMinPeriodSeconds());
    configMap.put(SaslConfigs.SASL_LOGIN_REFRESH_BUFFER_SECONDS, sasl.refreshBufferSeconds());

    // Load the login callback handler class
    try {
      // The class is looked up at call time, so a name not on the classpath fails here and not
      // when the config is parsed.
      Class<?> loginCallbackHandlerClass = Class.forName(
          sasl.callbackHandlerClass());
      // The Class object is stored, which Kafka accepts for class-typed settings.
      configMap.put(SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS, loginCallbackHandlerClass);
    } catch (ClassNotFoundException e) {
      // Wrapped unchecked, with the configured name kept in the message.
      throw new RuntimeException(
          "Failed to load login callback handler class: " + sasl.callbackHandlerClass(), e);
    }

    if (callbackHandler instanceof OAuthBearerLoginCallbackHandler) {
      configMap.putAll(sasl.oauth().toLoginSaslConfigMap());
    }

    return configMap;
  }
}
