package io.confluent.gateway.filter.fencing;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.filter.fencing.config.FencingFilterConfig;
import io.confluent.gateway.filter.fencing.config.FencingScope;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.filter.FilterFactory;
import io.kroxylicious.proxy.filter.FilterFactoryContext;
import io.kroxylicious.proxy.plugin.Plugin;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;
import io.kroxylicious.proxy.plugin.Plugins;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating FencingFilter instances.
 * 
 * This factory creates filters that can block requests to fence routes.
 * It applies defaults based on the scope if values are not explicitly configured.
 */
@Plugin(configType = FencingFilterFactory.Config.class)
public class FencingFilterFactory implements FilterFactory<FencingFilterFactory.Config, FencingFilterConfig> {

    private static final Logger LOGGER = LoggerFactory.getLogger(FencingFilterFactory.class);

    @Override
    public FencingFilterConfig initialize(FilterFactoryContext context, Config config) throws PluginConfigurationException {
        // A missing config is rejected here, before any defaults are applied.
        Plugins.requireConfig(this, config);
        
        try {
            FencingFilterConfig filterConfig = FencingFilterConfig.from(config);
            LOGGER.info("Initializing Fencing filter with config: {}", filterConfig);
            return filterConfig;
        } catch (Exception e) {
            // Any failure while building the config is rethrown as a configuration error, keeping
            // the original exception as its cause.
            throw new PluginConfigurationException(e.getMessage(), e);
        }
    }

    @Override
    public FencingFilter createFilter(FilterFactoryContext context, FencingFilterConfig config) {
        // The config passed here is the one returned by initialize, with defaults already filled
        // in.
        return new FencingFilter(config);
    }

    /**
     * Configuration for the Fencing filter.
     * 
     * @param scope the scope of requests to block (optional, defaults to ALL)
     * @param errorCode the Kafka error code to return to clients (optional, defaults based on scope)
     * @param errorMessage the error message to return to clients (optional, defaults based on scope)
     */
    public record Config(
            @JsonProperty(value = "scope") FencingScope scope,
            @JsonProperty(value = "errorCode") Errors errorCode,
            @JsonProperty(value = "errorMessage") String errorMessage
    ) {
    }
}
