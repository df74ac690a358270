/*
 * Describes how the gateway logs in to the cluster over SASL and checks it at construction. The
 * mechanism must be supported, the JAAS file must have non-blank content, and OAUTHBEARER needs
 * OAuth client settings with a token endpoint. Failures are raised as
 * PluginConfigurationException.
 */
package io.confluent.gateway.filter.authswap.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.filter.authswap.utils.ConfigUtil;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration for SASL client authentication
 */
public record SaslClient(
    @JsonProperty(required = true) String callbackHandlerClass,
    @JsonProperty(required = true) String mechanism,
    @JsonProperty(required = true) JaasConfig jaasConfig,
    @JsonProperty OauthClientConfig oauth,
    @JsonProperty Long loginRetryBackoffMs,
    @JsonProperty Long loginRetryBackoffMaxMs,
    @JsonProperty Double refreshWindowFactor,
    @JsonProperty Double refreshWindowJitter,
    @JsonProperty Short refreshMinPeriodSeconds,
    @JsonProperty Short refreshBufferSeconds
) {

  public SaslClient {
    if (!SupportedSaslMechanism.isValidMechanism(mechanism)) {
      throw new PluginConfigurationException(
          "SASL mechanism must be one of: " + String.join(", ", SupportedSaslMechanism.all()));
    }

    if (jaasConfig == null) {
      throw new PluginConfigurationException("jaasConfig must not be null");
    }

    // The file is read during construction, so building or defaulting this record touches the file
    // system and fails if the content is blank.
    String content = ConfigUtil.readFileContent(jaasConfig.file());
    if (StringUtils.isBlank(content)) {
      throw new PluginConfigurationException("JAAS config file content must not be empty");
    }

    // OAuth settings are checked only for OAUTHBEARER; for other mechanisms, oauth may be null or
    // incomplete.
    if (StringUtils.equals(SupportedSaslMechanism.OAUTHBEARER.getMechanism(), mechanism)) {
      if (oauth == null) {
        throw new PluginConfigurationException(
            "OauthConfig must be provided for OAUTHBEARER mechanism");
      }
      if (!oauth.isValid()) {
        throw new PluginConfigurationException(
            "Token Endpoint URL is required for ClusterAuth when using OAUTHBEARER mechanism");
      }
    }
  }

  public static SaslClient withDefaults(SaslClient config) {
    // Building a new record reruns every constructor check, including the file read. Numbers go
    // through defaultIfNullOrNonPositive with defaults of 100 ms and 10000 ms backoff, a 0.8
    // window factor, 0.05 jitter, a 60 s minimum refresh and a 300 s buffer.
    return new SaslClient(
        config.callbackHandlerClass(),
        config.mechanism(),
        config.jaasConfig == null ? null : JaasConfig.withDefaults(config.jaasConfig()),
        config.oauth == null ? null : OauthClientConfig.withDefaults(config.oauth()),
        ConfigUtil.defaultIfNullOrNonPositive(config.loginRetryBackoffMs(), 100L),
        ConfigUtil.defaultIfNullOrNonPositive(config.loginRetryBackoffMaxMs(), 10000L),
        ConfigUtil.defaultIfNullOrNonPositive(config.refreshWindowFactor(), 0.8),
        ConfigUtil.defaultIfNullOrNonPositive(config.refreshWindowJitter(), 0.05),
        ConfigUtil.defaultIfNullOrNonPositive(config.refreshMinPeriodSeconds(), (short) 60),
        ConfigUtil.defaultIfNullOrNonPositive(config.refreshBufferSeconds(), (short) 300)
    );
  }
}
