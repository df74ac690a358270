/*
 * OAuth client settings for fetching tokens from an identity provider. The constructor rejects a
 * missing token endpoint. withDefaults fills blank claim names with "scope" and "sub". The login
 * map turns these settings into Kafka OAuth bearer keys, with the default JWT retriever and
 * validator.
 */
package io.confluent.gateway.common.security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.ConfigUtil;
import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import lombok.Builder;

import org.apache.kafka.common.config.SaslConfigs;

@Builder
public record OauthClientConfig(
    @JsonProperty
    String scopeClaimName,

    @JsonProperty
    String subClaimName,

    @JsonProperty(required = true)
    URI tokenEndpointUri
) {
  public OauthClientConfig {
    // The message names the clusterAuth path where this record is used.
    if (tokenEndpointUri == null) {
      throw new GatewayConfigParseException(
          "clusterAuth.sasl.oauth.tokenEndpointUri must be provided");
    }
  }

  public static OauthClientConfig withDefaults(final OauthClientConfig config) {
    // Null or whitespace names become defaults, so " " gives "scope" while "roles" is kept.
    return new OauthClientConfig(
        ConfigUtil.defaultIfNullOrEmpty(config.scopeClaimName(), "scope"),
        ConfigUtil.defaultIfNullOrEmpty(config.subClaimName(), "sub"),
        config.tokenEndpointUri()
    );
  }

  /**
   * JsonIgnore stops this from being written as a "valid" JSON property.
   */
  @JsonIgnore
  public boolean isValid() {
    // If the client config exists, it is valid.
    return tokenEndpointUri != null;
  }

  public Map<String, Object> toLoginSaslConfigMap() {
    // These config entries are used to get a token from the identity provider.
    var configMap = new HashMap<String, Object>();
    configMap.put(SaslConfigs.SASL_OAUTHBEARER_TOKEN_ENDPOINT_URL, tokenEndpointUri.toString());
    // Without withDefaults these claim names may be null, and HashMap stores them as null values.
    configMap.put(SaslConfigs.SASL_OAUTHBEARER_SCOPE_CLAIM_NAME, scopeClaimName);
    configMap.put(SaslConfigs.SASL_OAUTHBEARER_SUB_CLAIM_NAME, subClaimName);
    // Class names go in as strings for Kafka to resolve.
    configMap.put(SaslConfigs.SASL_OAUTHBEARER_JWT_RETRIEVER_CLASS,
        "org.apache.kafka.common.security.oauthbearer.DefaultJwtRetriever");
    configMap.put(SaslConfigs.SASL_OAUTHBEARER_JWT_VALIDATOR_CLASS,
        "org.apache.kafka.common.security.oauthbearer.DefaultJwtValidator");
    return configMap;
  }
}
