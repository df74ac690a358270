package io.confluent.gateway.common.security;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration for validating incoming client authentication using SASL.
 * Used when the gateway authenticates clients connecting from external applications.
 * This is separate from {@link SaslClient}, which configures how the gateway
 * authenticates to backend Kafka brokers.
 */
@Builder
public record SaslServer(
    @JsonProperty(required = true) String mechanism,
    @JsonProperty String callbackHandlerClass,
    @JsonProperty JaasConfig jaasConfig,
    @JsonProperty OauthServerConfig oauth,
    @JsonProperty ScramServerConfig scram
) {
  /**
   * The blank check must come before isSupported so that a missing mechanism gets its own message.
   * Mismatched optional blocks are rejected before required fields are checked.
   */
  public SaslServer {
    // Validate mechanism is provided
    if (StringUtils.isBlank(mechanism)) {
      throw new GatewayConfigParseException(
          "clientAuth.sasl.mechanism must not be null or empty");
    }

    // Validate mechanism is one of the supported values
    if (!SupportedSaslMechanism.isSupported(mechanism)) {
      throw new GatewayConfigParseException(
          "clientAuth.sasl.mechanism must be one of PLAIN, OAUTHBEARER, or a SCRAM mechanism: "
              + mechanism);
    }

    // Validate that optional fields only match the mechanism
    validateOptionalFieldsMatchMechanism(mechanism, oauth, scram);

    // Validate that required fields for the mechanism are present
    validateRequiredFieldsForMechanism(mechanism, callbackHandlerClass, jaasConfig);

    // Validate that SCRAM mechanisms do not have extra fields
    validateScramHasNoExtras(mechanism, callbackHandlerClass, jaasConfig, oauth);

    // Apply defaults to the provided nested configs; SCRAM gets an empty config if none is given
    jaasConfig = jaasConfig == null ? null :
        JaasConfig.withDefaults(jaasConfig);
    // Defaults are applied only after validation, so every check sees the values exactly as
    // configured.
    oauth = oauth == null ? null : OauthServerConfig.withDefaults(oauth);
    if (SupportedSaslMechanism.isScram(mechanism) && scram == null) {
      // After construction, a SCRAM mechanism always has a non-null scram config.
      scram = new ScramServerConfig(null, null, null, null);
    }
  }

  private static void validateOptionalFieldsMatchMechanism(
      String mechanism,
      OauthServerConfig oauth,
      ScramServerConfig scram
  ) {
    if (!SupportedSaslMechanism.isOauthBearer(mechanism) && oauth != null) {
      throw new GatewayConfigParseException(
          "clientAuth.sasl.oauth is only valid for OAUTHBEARER mechanism");
    }
    if (!SupportedSaslMechanism.isScram(mechanism) && scram != null) {
      throw new GatewayConfigParseException(
          "clientAuth.sasl.scram is only valid for SCRAM mechanisms");
    }
  }

  private static void validateRequiredFieldsForMechanism(
      String mechanism,
      String callbackHandlerClass,
      JaasConfig jaasConfig
  ) {
    // Only PLAIN requires a jaasConfig. OAUTHBEARER needs a callback handler but may omit
    // jaasConfig.
    if (SupportedSaslMechanism.isPlain(mechanism) && jaasConfig == null) {
      throw new GatewayConfigParseException(
          "clientAuth.sasl with mechanism " + mechanism + " requires a jaasConfig");
    }
    boolean needsCallbackHandler =
        SupportedSaslMechanism.isOauthBearer(mechanism)
            || SupportedSaslMechanism.isPlain(mechanism);

    if (needsCallbackHandler && StringUtils.isBlank(callbackHandlerClass)) {
      throw new GatewayConfigParseException(
          "clientAuth.sasl with mechanism " + mechanism + " requires a callbackHandlerClass");
    }
  }

  private static void validateScramHasNoExtras(
      String mechanism,
      String callbackHandlerClass,
      JaasConfig jaasConfig,
      OauthServerConfig oauth
  ) {
    // A whitespace-only callbackHandlerClass counts as absent here, which matches the isBlank
    // checks elsewhere.
    if (SupportedSaslMechanism.isScram(mechanism)
        && (oauth != null || jaasConfig != null || StringUtils.isNotBlank(callbackHandlerClass))) {
      throw new GatewayConfigParseException(
          "clientAuth.sasl with a SCRAM mechanism must not specify oauth, jaasConfig, "
              + "or callbackHandlerClass");
    }
  }
}
