/*
 * Describes how the gateway logs in to backend brokers over SASL, including token refresh timing.
 * Construction rejects an oauth block unless the mechanism is OAUTHBEARER, then normalizes the
 * nested configs and fills unset or non-positive numbers with defaults. The fuller checks,
 * including reading the JAAS file, live in validate, which the constructor does not call and which
 * must run separately.
 */
package io.confluent.gateway.common.security;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.ConfigUtil;
import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import java.util.Map;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration for the gateway to authenticate to backend Kafka brokers using SASL.
 * Used when the gateway needs to connect to clusters that require SASL authentication.
 * This is separate from {@link SaslServer}, which configures authentication of incoming clients.
 */
@Builder
public record SaslClient(
    @JsonProperty String callbackHandlerClass,
    @JsonProperty String mechanism,
    @JsonProperty JaasConfig jaasConfig,
    @JsonProperty OauthClientConfig oauth,
    @JsonProperty Long loginRetryBackoffMs,
    @JsonProperty Long loginRetryBackoffMaxMs,
    @JsonProperty Double refreshWindowFactor,
    @JsonProperty Double refreshWindowJitter,
    @JsonProperty Short refreshMinPeriodSeconds,
    @JsonProperty Short refreshBufferSeconds,
    @JsonProperty Map<String, String> extensionHeaders
) {
  /**
   * Reassigning the parameters inside the compact constructor is what stores the normalized
   * values. As a result, the six timing accessors never return null or non-positive numbers.
   */
  public SaslClient {
    // Validate configuration consistency
    if (oauth != null && !SupportedSaslMechanism.isOauthBearer(mechanism)) {
      throw new GatewayConfigParseException(
          "clusterAuth.sasl.oauth is only valid for the OAUTHBEARER mechanism");
    }

    // Apply defaults to the nested configs and unset numeric settings
    jaasConfig = jaasConfig == null ? null :
        JaasConfig.withDefaults(jaasConfig);

    oauth = oauth == null ? null : OauthClientConfig.withDefaults(oauth);
    // For example, a loginRetryBackoffMs of null or 0 becomes 100, and a refreshWindowFactor of -1
    // becomes 0.8; positive values pass through unchanged.
    loginRetryBackoffMs = ConfigUtil.defaultIfNullOrNonPositive(
        loginRetryBackoffMs, 100L);
    loginRetryBackoffMaxMs = ConfigUtil.defaultIfNullOrNonPositive(
        loginRetryBackoffMaxMs, 10000L);
    refreshWindowFactor = ConfigUtil.defaultIfNullOrNonPositive(
        refreshWindowFactor, 0.8);
    refreshWindowJitter = ConfigUtil.defaultIfNullOrNonPositive(
        refreshWindowJitter, 0.05);
    refreshMinPeriodSeconds = ConfigUtil.defaultIfNullOrNonPositive(
        refreshMinPeriodSeconds, (short) 60);
    refreshBufferSeconds = ConfigUtil.defaultIfNullOrNonPositive(
        refreshBufferSeconds, (short) 300);
  }

  /**
   * A constructed instance can still lack a handler class, a valid mechanism or a JAAS config;
   * those are only rejected here.
   */
  public void validate() {
    if (StringUtils.isBlank(callbackHandlerClass)) {
      throw new GatewayConfigParseException(
          "callbackHandlerClass must not be null or empty");
    }
    if (!SupportedSaslMechanism.isValidMechanism(mechanism)) {
      throw new GatewayConfigParseException(
          "SASL mechanism must be one of: " + String.join(", ",
              SupportedSaslMechanism.all()));
    }
    if (jaasConfig == null) {
      throw new GatewayConfigParseException("jaasConfig must not be null");
    }
    // Reads the file named by the already-defaulted jaasConfig, so this check touches the
    // filesystem and also fails when the file exists but is blank.
    var content = ConfigUtil.readFileContent(jaasConfig.file());
    if (StringUtils.isBlank(content)) {
      throw new GatewayConfigParseException("JAAS config file content must not be empty");
    }
    // For OAUTHBEARER the oauth block is mandatory and must pass its own isValid check; the
    // constructor already forbids the block for every other mechanism.
    if (SupportedSaslMechanism.isOauthBearer(mechanism)) {
      if (oauth == null) {
        throw new GatewayConfigParseException(
            "OauthConfig must be provided for OAUTHBEARER mechanism");
      }
      if (!oauth.isValid()) {
        throw new GatewayConfigParseException(
            "Token Endpoint URL is required for ClusterAuth when using OAUTHBEARER mechanism");
      }
    }
  }
}
