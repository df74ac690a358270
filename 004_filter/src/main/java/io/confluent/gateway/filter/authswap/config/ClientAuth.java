/*
 * Holds how clients authenticate to the gateway: exactly one of SASL, SSL or none, plus an
 * optional re-authentication period, and turns the SASL part into validator settings.
 */
package io.confluent.gateway.filter.authswap.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.filter.authswap.utils.ConfigUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerValidatorCallbackHandler;

public record ClientAuth(
    @JsonProperty SaslServer sasl,
    @JsonProperty Ssl ssl,
    @JsonProperty None none,
    @JsonProperty Long connectionsMaxReAuthMs
) {

  public ClientAuth {
    // Counts the non-null choices; for example, sasl plus none gives 2 and is rejected, and all
    // three null gives 0 and is also rejected.
    if (Stream.of(sasl, ssl, none)
        .filter(Objects::nonNull).count() != 1) {
      throw new IllegalArgumentException(
          "Exactly one of the configs for 'sasl' or 'ssl' or 'none' must be provided for client authentication.");
    }
  }

  public static ClientAuth withDefaults(ClientAuth config) {
    return new ClientAuth(SaslServer.withDefaults(config.sasl()), config.ssl(), config.none(),
        ConfigUtil.defaultIfNullOrNegative(config.connectionsMaxReAuthMs, 0L));
  }

  public Map<String, Object> toSaslConfigMap(AuthenticateCallbackHandler callbackHandler) {
    Map<String, Object> configMap = new HashMap<>();
    // Only an OAuthBearerValidatorCallbackHandler adds entries, taken from the OAuth server
    // settings; other handlers get an empty map.
    if (callbackHandler instanceof OAuthBearerValidatorCallbackHandler) {
      configMap.putAll(sasl.oauth().toValidatorSaslConfigMap());
    }
    return configMap;
  }
}
