/*
 * Holds the JWKS endpoint and claim expectations used to validate client OAuth bearer tokens,
 * fills defaults for unset values and emits Kafka sasl.oauthbearer validator settings.
 */
package io.confluent.gateway.filter.authswap.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.filter.authswap.utils.ConfigUtil;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OAuth Server Configuration for JWKS (JSON Web Key Set) settings and JWT validation.
 */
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

  public static OauthServerConfig withDefaults(OauthServerConfig config) {
    // Refresh defaults to 3600000 ms and retry backoff to 100 ms through the null-or-negative
    // helper, while the 10000 ms max backoff goes through the null-or-non-positive one; audience
    // and issuer stay unset if absent.
    return new OauthServerConfig(
        config.jwksEndpointUrl(),
        ConfigUtil.defaultIfNullOrNegative(config.jwksEndpointRefreshMs(), 3600000L), // 1 hour
        ConfigUtil.defaultIfNullOrNegative(config.jwksEndpointRetryBackoffMs(), 100L),
        ConfigUtil.defaultIfNullOrNonPositive(config.jwksEndpointRetryBackoffMaxMs(), 10000L),
        ConfigUtil.defaultIfNullOrEmpty(config.scopeClaimName(), "scope"),
        ConfigUtil.defaultIfNullOrEmpty(config.subClaimName(), "sub"),
        config.expectedAudience(),
        config.expectedIssuer()
    );
  }

  public boolean isValid() {
    return jwksEndpointUrl != null;
  }

  /**
   * Requires a non-null jwksEndpointUrl; numeric and claim values are copied as they are, so nulls
   * pass through when withDefaults was not applied.
   */
  public Map<String, Object> toValidatorSaslConfigMap() {
    Map<String, Object> configMap = new HashMap<>();

    // JWKS configuration
    configMap.put("sasl.oauthbearer.jwks.endpoint.url", jwksEndpointUrl.toString());
    configMap.put("sasl.oauthbearer.jwks.endpoint.refresh.ms", jwksEndpointRefreshMs);
    configMap.put("sasl.oauthbearer.jwks.endpoint.retry.backoff.ms", jwksEndpointRetryBackoffMs);
    configMap.put("sasl.oauthbearer.jwks.endpoint.retry.backoff.max.ms", jwksEndpointRetryBackoffMaxMs);

    // OAuth Bearer JWT validator
    configMap.put("sasl.oauthbearer.scope.claim.name", scopeClaimName);
    configMap.put("sasl.oauthbearer.sub.claim.name", subClaimName);
    configMap.put("sasl.oauthbearer.jwt.validator.class",
        "org.apache.kafka.common.security.oauthbearer.DefaultJwtValidator");
    // Audience starts as an empty list and is replaced only when expectedAudience is set.
    configMap.put("sasl.oauthbearer.expected.audience", List.of());
    if (expectedAudience != null) {
      // The value is split on commas, trimmed, and empty entries dropped: " a, b,,c " becomes [a,
      // b, c], and "," becomes an empty list.
      List<String> audience = Arrays.stream(expectedAudience.split(","))
          .map(String::trim)
          .filter(element -> !element.isEmpty())
          .toList();
      configMap.put("sasl.oauthbearer.expected.audience", audience);
    }
    // Without an issuer, the key is left out of the map entirely.
    if (expectedIssuer != null) {
      configMap.put("sasl.oauthbearer.expected.issuer", expectedIssuer);
    }

    return configMap;
  }
}
