/*
 * Static helpers that the filter factories call during initialize. validateConfig rejects a config
 * that needs Schema Registry but lists no URLs, and resolveConfig replaces config provider
 * references in schemaRegistryConfigs with their resolved values. Neither keeps any state.
 */
package io.confluent.gateway.filter.schemavalidation;

import io.confluent.gateway.common.schemavalidation.ValidationLevel;
import io.confluent.gateway.filter.schemavalidation.config.SchemaValidationFilterConfig;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;

import java.util.Map;

import org.apache.kafka.common.config.ConfigException;

final class SchemaValidationFilterConfigs {

  private SchemaValidationFilterConfigs() {}

  static void validateConfig(SchemaValidationFilterConfig config)
      throws PluginConfigurationException {
    // Schema Registry URLs are required whenever any validation or topic override is configured.
    boolean requiresRegistry =
        config.keyValidationLevel() != ValidationLevel.NONE
            || config.valueValidationLevel() != ValidationLevel.NONE
            || (config.topics() != null && !config.topics().isEmpty());
    // Example: both levels NONE and an empty topic list need no URLs, but a single topic override
    // with both levels NONE still requires them.
    if (requiresRegistry
        && (config.schemaRegistryUrls() == null || config.schemaRegistryUrls().isEmpty())) {
      throw new PluginConfigurationException(
          "schemaRegistryUrls is required when validation level is not NONE"
              + " or topic overrides are configured");
    }
  }

  /**
   * Resolves config provider references in the Schema Registry configs once at filter
   * initialization, so that invalid references fail fast.
   */
  static SchemaValidationFilterConfig resolveConfig(SchemaValidationFilterConfig config)
      throws PluginConfigurationException {
    SchemaValidationFilterConfig.SchemaValidationFilterConfigBuilder builder = config.toBuilder();
    boolean changed = false;

    Map<String, Object> resolvedSchemaRegistryConfigs =
        resolveSchemaRegistryConfigs(config.schemaRegistryConfigs());
    // Identity comparison: a different map instance counts as a change, while the same instance
    // returns the original config object unchanged.
    if (resolvedSchemaRegistryConfigs != config.schemaRegistryConfigs()) {
      builder.schemaRegistryConfigs(resolvedSchemaRegistryConfigs);
      changed = true;
    }

    // A new config is built only when something was resolved.
    return changed ? builder.build() : config;
  }

  private static Map<String, Object> resolveSchemaRegistryConfigs(Map<String, Object> original) {
    try {
      return ConfigProviderResolver.resolve(original);
    } catch (ConfigException e) {
      // The ConfigException is rethrown as PluginConfigurationException with the original kept as
      // cause, so initialize fails with the plugin's configuration error type.
      throw new PluginConfigurationException(
          "Failed to resolve schemaRegistryConfigs: " + e.getMessage(), e);
    }
  }
}
