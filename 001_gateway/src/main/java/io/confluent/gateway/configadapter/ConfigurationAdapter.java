/*
 * Turns the gateway section of a parsed configuration into the nested map form the Kroxylicious
 * builder produces. Validation runs once, inside the constructor, so a configuration that fails
 * validation never yields an adapter. Once constructed, the adapter can be asked for the converted
 * map any number of times, and each call delegates to the same builder instance.
 */
package io.confluent.gateway.configadapter;

import io.confluent.gateway.config.Gateway;
import io.confluent.gateway.config.GatewayConfiguration;
import io.confluent.gateway.configadapter.builder.KroxyliciousConfigurationBuilder;
import io.confluent.gateway.configadapter.validation.GatewayConfigurationValidator;

import java.util.Map;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationAdapter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationAdapter.class);

    private final Gateway gateway;
    private final GatewayConfigurationValidator validator;
    private final KroxyliciousConfigurationBuilder configurationBuilder;

    /**
     * A null argument is rejected by Lombok with a NullPointerException before any field is set.
     */
    public ConfigurationAdapter(@NonNull GatewayConfiguration gatewayConfiguration) {
        this.gateway = gatewayConfiguration.gateway();
        // The validator and builder must be assigned before validateConfiguration runs, since that
        // method reads the validator field.
        this.validator = new GatewayConfigurationValidator();
        this.configurationBuilder = new KroxyliciousConfigurationBuilder(gateway);
        
        // Any exception thrown by the validator escapes the constructor, so the success log below
        // is reached only for a configuration that passed.
        validateConfiguration();
        LOGGER.info("ConfigurationAdapter initialized successfully for gateway configuration");
    }

    /**
     * Convert the gateway configuration to Kroxylicious format
     */
    public Map<String, Object> toKroxyliciousConfiguration() {
        LOGGER.debug("Converting gateway configuration to Kroxylicious format");
        return configurationBuilder.build(gateway);
    }

    private void validateConfiguration() {
        LOGGER.debug("Validating gateway configuration");
        validator.validateAndThrow(gateway);
        LOGGER.debug("Gateway configuration validation completed successfully");
    }
}
