/*
 * Holds the token endpoint and claim names the gateway uses to obtain OAuth bearer tokens when
 * logging in to the cluster, and maps them to Kafka sasl.oauthbearer login settings.
 */
package io.confluent.gateway.filter.authswap.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.filter.authswap.utils.ConfigUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * OAuth Client Configuration for SASL authentication.
 */
public record OauthClientConfig(
    @JsonProperty String scopeClaimName,
    @JsonProperty String subClaimName,
    @JsonProperty(required = true) URI tokenEndpointUri
) {

  public static OauthClientConfig withDefaults(OauthClientConfig config) {
    // Empty or null claim names become scope and sub, and the endpoint is kept as given.
    return new OauthClientConfig(
        ConfigUtil.defaultIfNullOrEmpty(config.scopeClaimName(), "scope"),
        ConfigUtil.defaultIfNullOrEmpty(config.subClaimName(), "sub"),
        config.tokenEndpointUri()
    );
  }

  /**
   * Checks only the token endpoint; SaslClient requires this check to pass for OAUTHBEARER.
   */
  public boolean isValid() {
    return tokenEndpointUri != null;
  }

  /**
   * Needs a non-null tokenEndpointUri; the retriever and validator are fixed to Kafka's default
   * classes.
   */
  public Map<String, Object> toLoginSaslConfigMap() {
    Map<String, Object> configMap = new HashMap<>();

    // OAuth Bearer JWT retriever
    configMap.put("sasl.oauthbearer.token.endpoint.url", tokenEndpointUri.toString());
    configMap.put("sasl.oauthbearer.scope.claim.name", scopeClaimName);
    configMap.put("sasl.oauthbearer.sub.claim.name", subClaimName);
    configMap.put("sasl.oauthbearer.jwt.retriever.class",
        "org.apache.kafka.common.security.oauthbearer.DefaultJwtRetriever");
    configMap.put("sasl.oauthbearer.jwt.validator.class",
        "org.apache.kafka.common.security.oauthbearer.DefaultJwtValidator");

    return configMap;
  }
}
