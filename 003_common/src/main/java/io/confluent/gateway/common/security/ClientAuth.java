/*
 * Client-side authentication settings, checked as the record is built. Exactly one of sasl, ssl or
 * none must be set. An SSL principal rule of "DEFAULT" in any case is stored as "DEFAULT", and the
 * re-auth interval falls back to 0. The SASL map helper adds OAuth validator entries only for the
 * validator handler.
 */
package io.confluent.gateway.common.security;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.ConfigUtil;
import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Builder;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerValidatorCallbackHandler;

@Builder
public record ClientAuth(
    @JsonProperty
    SaslServer sasl,

    @JsonProperty
    Ssl ssl,

    @JsonProperty
    None none,

    @JsonProperty
    Long connectionsMaxReAuthMs
) {
  public ClientAuth {
    // Counts the non-null choices; for example, sasl plus ssl gives 2 and none set gives 0, and
    // both fail.
    long count = Stream.of(sasl, ssl, none)
        .filter(Objects::nonNull)
        .count();

    if (count != 1) {
      throw new GatewayConfigParseException(
          "Exactly one of the configs for 'sasl' or 'ssl' or 'none' must be provided for "
            + "client authentication.");
    }

    if (ssl != null) {
      var principalMappingRules = ssl.principalMappingRules();
      if (principalMappingRules == null || principalMappingRules.isBlank()) {
        throw new GatewayConfigParseException("principalMappingRules cannot be null or empty");
      }
      // Replaces ssl so that "default" or "Default" becomes the canonical "DEFAULT".
      if (principalMappingRules.equalsIgnoreCase("DEFAULT")) {
        ssl = new Ssl("DEFAULT");
      }
    }

    // Null or negative becomes 0 (for example, -5 → 0); 30000 is kept.
    connectionsMaxReAuthMs = ConfigUtil.defaultIfNullOrNegative(connectionsMaxReAuthMs, 0L);
  }

  public boolean isScram() {
    // Case-insensitive prefix test, so "scram-sha-256" counts as SCRAM.
    return sasl != null && sasl.mechanism() != null
        && sasl.mechanism().toUpperCase(Locale.ROOT).startsWith("SCRAM");
  }

  public Map<String, Object> toSaslConfigMap(final AuthenticateCallbackHandler callbackHandler) {
    var configMap = new HashMap<String, Object>();

    // Any other handler gets an empty map; this branch expects sasl and its oauth settings to be
    // present.
    if (callbackHandler instanceof OAuthBearerValidatorCallbackHandler) {
      configMap.putAll(sasl.oauth().toValidatorSaslConfigMap());
    }

    return configMap;
  }
}
