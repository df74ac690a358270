/*
 * Holds the settings the gateway uses to check incoming OAuth bearer tokens against a JWKS
 * endpoint, and turns them into Kafka SASL OAUTHBEARER validator properties. The constructor
 * rejects a missing JWKS URL. withDefaults builds a new instance with fallback timings and claim
 * names. toValidatorSaslConfigMap reads the fields as stored, so it gives complete values only on
 * an instance that went through withDefaults.
 */
package io.confluent.gateway.common.security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.ConfigUtil;
import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;

import org.apache.kafka.common.config.SaslConfigs;

/**
 * OAuth 2.0 server-side configuration for JWT validation.
 * Used when the gateway validates incoming OAuth bearer tokens.
 */
@Builder
public record OauthServerConfig(
    @JsonProperty(required = true) URI jwksEndpointUrl,
    @JsonProperty Long jwksEndpointRefreshMs,
    @JsonProperty Long jwksEndpointRetryBackoffMs,
    @JsonProperty Long jwksEndpointRetryBackoffMaxMs,
    @JsonProperty String scopeClaimName,
    @JsonProperty String subClaimName,
    @JsonProperty String expectedAudience,
    @JsonProperty String expectedIssuer
) {
  /**
   * Every instance, whether built by the builder or bound from JSON, passes through this canonical
   * constructor, so none exists without a JWKS URL.
   */
  public OauthServerConfig {
    if (jwksEndpointUrl == null) {
      throw new GatewayConfigParseException(
          "clientAuth.sasl.oauth.jwksEndpointUrl must be provided");
    }
  }

  /**
   * Create a copy of this config with default values applied for null, non-positive or empty fields.
   */
  public static OauthServerConfig withDefaults(OauthServerConfig config) {
    // Builds a fresh instance rather than changing the given one. For example, a refresh of null
    // or 0 becomes 3600000 ms, a retry backoff of -5 becomes 100 ms, and an empty scope claim name
    // becomes "scope". Audience and issuer are copied unchanged, null included.
    return OauthServerConfig.builder()
        .jwksEndpointUrl(config.jwksEndpointUrl())
        .jwksEndpointRefreshMs(ConfigUtil.defaultIfNullOrNonPositive(
            config.jwksEndpointRefreshMs(), 3600000L))
        .jwksEndpointRetryBackoffMs(ConfigUtil.defaultIfNullOrNonPositive(
            config.jwksEndpointRetryBackoffMs(), 100L))
        .jwksEndpointRetryBackoffMaxMs(ConfigUtil.defaultIfNullOrNonPositive(
            config.jwksEndpointRetryBackoffMaxMs(), 10000L))
        .scopeClaimName(ConfigUtil.defaultIfNullOrEmpty(config.scopeClaimName(), "scope"))
        .subClaimName(ConfigUtil.defaultIfNullOrEmpty(config.subClaimName(), "sub"))
        .expectedAudience(config.expectedAudience())
        .expectedIssuer(config.expectedIssuer())
        .build();
  }

  /**
   * Keeps Jackson from treating this boolean getter as a serialized "valid" property.
   */
  @JsonIgnore
  public boolean isValid() {
    return jwksEndpointUrl != null;
  }

  /**
   * Converts this configuration to a Map of Kafka SASL OAUTHBEARER validator settings.
   */
  public Map<String, Object> toValidatorSaslConfigMap() {
    // Numeric and claim fields are put as stored, so on an instance not passed through
    // withDefaults they land in the map as null values.
    var configMap = new HashMap<String, Object>();

    // JWKS endpoint configuration
    configMap.put(SaslConfigs.SASL_OAUTHBEARER_JWKS_ENDPOINT_URL,
        jwksEndpointUrl.toString());
    configMap.put(SaslConfigs.SASL_OAUTHBEARER_JWKS_ENDPOINT_REFRESH_MS,
        jwksEndpointRefreshMs);
    configMap.put(SaslConfigs.SASL_OAUTHBEARER_JWKS_ENDPOINT_RETRY_BACKOFF_MS,
        jwksEndpointRetryBackoffMs);
    configMap.put(SaslConfigs.SASL_OAUTHBEARER_JWKS_ENDPOINT_RETRY_BACKOFF_MAX_MS,
        jwksEndpointRetryBackoffMaxMs);

    // JWT token configuration
    configMap.put(SaslConfigs.SASL_OAUTHBEARER_SCOPE_CLAIM_NAME, scopeClaimName);
    configMap.put(SaslConfigs.SASL_OAUTHBEARER_SUB_CLAIM_NAME, subClaimName);

    // JWT token validator configuration
    configMap.put(SaslConfigs.SASL_OAUTHBEARER_JWT_VALIDATOR_CLASS,
        "org.apache.kafka.common.security.oauthbearer.DefaultJwtValidator");
    // Seeds the audience key with an empty list so the key is always present; the block below
    // replaces it when an audience is configured.
    configMap.put(SaslConfigs.SASL_OAUTHBEARER_EXPECTED_AUDIENCE, List.of());
    if (expectedAudience != null) {
      // Splits on commas, trims each part and drops blanks: " api, ,web " gives [api, web], and an
      // empty string gives an empty list.
      var audience = Arrays.stream(expectedAudience.split(","))
          .map(String::trim)
          .filter(element -> !element.isEmpty())
          .toList();
      configMap.put(SaslConfigs.SASL_OAUTHBEARER_EXPECTED_AUDIENCE, audience);
    }
    // Unlike the audience key, the issuer key is added only when an issuer is set.
    if (expectedIssuer != null) {
      configMap.put(SaslConfigs.SASL_OAUTHBEARER_EXPECTED_ISSUER, expectedIssuer);
    }

    return configMap;
  }
}
