/*
 * JAAS settings given by file path. The path must not be blank. Loading a context reads the file,
 * stores its text as a Kafka Password under the mechanism-prefixed sasl.jaas.config key, and
 * builds a server JaasContext for the "gateway" listener.
 */
package io.confluent.gateway.common.security;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.ConfigUtil;
import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import java.util.Locale;
import java.util.Map;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.security.JaasContext;

@Builder
public record JaasConfig(
    @JsonProperty(required = true)
    String file
) {
  public JaasConfig {
    if (StringUtils.isBlank(file)) {
      throw new GatewayConfigParseException("jaasConfig.file must not be null or empty");
    }
  }

  /**
   * Makes a new record, so the blank-path check runs again.
   */
  public static JaasConfig withDefaults(final JaasConfig config) {
    // No defaults for jaasConfig currently
    return new JaasConfig(config.file());
  }

  public JaasContext loadJaasContext(final String mechanism) {
    try {
      final String content = ConfigUtil.readFileContent(file);
      // For example, mechanism "PLAIN" gives the key "plain.sasl.jaas.config"; Password keeps the
      // content out of toString.
      final Map<String, Object> jaasConfigMap = Map.of(
          mechanism.toLowerCase(Locale.ROOT) + "." + SaslConfigs.SASL_JAAS_CONFIG,
          new Password(content)
      );

      return JaasContext.loadServerContext(
          ListenerName.normalised("gateway"),
          mechanism,
          jaasConfigMap
      );
    } catch (Exception e) {
      // Covers read failures as well as parse errors and a null mechanism, all reported against
      // the file path.
      throw new IllegalArgumentException("Failed to read JAAS config file: " + file, e);
    }
  }
}
