/*
 * Points at a JAAS file and loads it as a Kafka server-side JaasContext for one SASL mechanism on
 * a listener named gateway.
 */
package io.confluent.gateway.filter.authswap.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.filter.authswap.utils.ConfigUtil;

import java.util.Locale;
import java.util.Map;

import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.security.JaasContext;

/**
 * Configuration for JAAS (Java Authentication and Authorization Service) file to be loaded.
 */
public record JaasConfig(
    @JsonProperty(required = true) String file
) {

  public JaasContext loadJaasContext(String mechanism) {
    try {
      String content = ConfigUtil.readFileContent(file);
      // The key is the lower-cased mechanism plus .sasl.jaas.config, so PLAIN gives
      // plain.sasl.jaas.config, and the file text is wrapped as a Password.
      Map<String, Object> jaasConfigMap =
          Map.of(mechanism.toLowerCase(Locale.ROOT) + ".sasl.jaas.config", new Password(content));
      return JaasContext.loadServerContext(ListenerName.normalised("gateway"), mechanism,
          jaasConfigMap);
    } catch (Exception e) {
      // Read failures and parse failures alike are reported as IllegalArgumentException naming the
      // file.
      throw new IllegalArgumentException("Failed to read JAAS config file: " + file, e);
    }
  }

  public static JaasConfig withDefaults(JaasConfig config) {
    return new JaasConfig(config.file());
  }
}
