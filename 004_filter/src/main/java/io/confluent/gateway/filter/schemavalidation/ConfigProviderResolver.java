package io.confluent.gateway.filter.schemavalidation;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves {@code ${...}} placeholders in filter configuration via the external config
 * providers declared in a {@code config.providers} block.
 *
 * <p>Resolution is delegated to Kafka's {@link AbstractConfig}, which applies the declared
 * config providers to the original values. Placeholders are substituted in place and the
 * provider bootstrap keys ({@code config.providers*}) are removed from the returned map.
 *
 * <p>A warning naming the key is logged for any value that still looks like an unresolved
 * {@code ${...}} placeholder, both when no {@code config.providers} declaration exists and
 * after resolution.
 */
final class ConfigProviderResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigProviderResolver.class);

    /** No definition: every key is passed through as an original. */
    private static final ConfigDef EMPTY_CONFIG_DEF = new ConfigDef();
    /**
     * Declaring providers here is what turns on resolution. Without this key, no placeholder is
     * substituted.
     */
    private static final String CONFIG_PROVIDERS_KEY = "config.providers";
    /**
     * Matches per-provider settings such as config.providers.file.class, which are removed after
     * resolution.
     */
    private static final String CONFIG_PROVIDERS_PREFIX = CONFIG_PROVIDERS_KEY + ".";

    private ConfigProviderResolver() {
    }

    /**
     * Resolves {@code ${...}} placeholders in {@code configs} and returns the map with the
     * {@code config.providers} bootstrap keys removed. A config with no {@code
     * config.providers} declaration is returned unchanged.
     *
     * @param configs the filter configuration
     * @return resolved configuration, or {@code configs} unchanged when it is {@code null}
     *         or declares no providers
     */
    static Map<String, Object> resolve(final Map<String, Object> configs) {
        if (configs == null) {
            // A null config is passed through without any warning.
            return configs;
        }
        // With no provider declaration the map is returned as is. Values that look like
        // placeholders are still logged, so they do not pass silently.
        if (!configs.containsKey(CONFIG_PROVIDERS_KEY)) {
            warnOnUnresolvedPlaceholders(configs,
                    "value looks like an unresolved '${...}' placeholder, " +
                            "but no " + CONFIG_PROVIDERS_KEY + " declaration was found");
            return configs;
        }
        LOGGER.info("Resolving placeholders using config provider(s): {}", configs.get(CONFIG_PROVIDERS_KEY));
        // The empty ConfigDef means no key is validated or defaulted. The false flag suppresses
        // AbstractConfig's own logging of the values.
        final AbstractConfig abstractConfig = new AbstractConfig(EMPTY_CONFIG_DEF, configs, false);
        // The originals are copied into a new mutable map before the bootstrap keys are removed.
        final Map<String, Object> resolved = new HashMap<>(abstractConfig.originals());
        // Strips config.providers and every config.providers.* key, so the provider settings never
        // reach the rest of the filter configuration.
        resolved.keySet().removeIf(ConfigProviderResolver::isProviderBootstrapKey);
        warnOnUnresolvedPlaceholders(resolved,
                "value still contains an unresolved '${...}' placeholder " +
                        "after config provider resolution; check that the referenced provider name " +
                        "is declared in " + CONFIG_PROVIDERS_KEY + " and that the requested key exists");
        return resolved;
    }

    private static boolean isProviderBootstrapKey(final String key) {
        // Matches the exact key or the dotted prefix only; a key such as config.providersX is
        // kept.
        return key.equals(CONFIG_PROVIDERS_KEY) || key.startsWith(CONFIG_PROVIDERS_PREFIX);
    }

    private static void warnOnUnresolvedPlaceholders(final Map<String, Object> resolved, final String warningMessage) {
        for (Map.Entry<String, Object> entry : resolved.entrySet()) {
            // Only String values are checked, using Kafka's placeholder pattern; numbers, lists
            // and other types are never inspected.
            if (entry.getValue() instanceof String value
                    && ConfigTransformer.DEFAULT_PATTERN.matcher(value).find()) {
                // Only the key is logged, never the value.
                LOGGER.warn("{} [key={}]", warningMessage, entry.getKey());
            }
        }
    }
}
