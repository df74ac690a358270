/*
 * Kroxylicious filter factory that validates the sasl section of its plugin config. It builds one
 * SaslExtensionConfig that pairs an OAuth extension injector with the configured extension
 * headers, and gives that same object to every SaslExtensionFilter it creates. initialize runs
 * before createFilter and fails the plugin when the mechanism is missing or unsupported. close
 * defers to the interface default.
 */
package io.confluent.gateway.filter.saslextension;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.filter.saslextension.config.Sasl;
import io.confluent.gateway.filter.saslextension.config.SaslExtensionConfig;
import io.confluent.gateway.filter.saslextension.injector.SaslExtensionInjector;
import io.confluent.gateway.filter.saslextension.injector.impl.SaslOAuthExtensionInjector;
import io.kroxylicious.proxy.filter.Filter;
import io.kroxylicious.proxy.filter.FilterFactory;
import io.kroxylicious.proxy.filter.FilterFactoryContext;
import io.kroxylicious.proxy.plugin.Plugin;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;
import io.kroxylicious.proxy.plugin.Plugins;

@Plugin(configType = SaslExtension.Config.class)
public class SaslExtension implements FilterFactory<SaslExtension.Config, SaslExtensionConfig> {

    @Override
    public SaslExtensionConfig initialize(FilterFactoryContext context, Config config)
            throws PluginConfigurationException {
        // Rejects a missing config before the sasl fields below are dereferenced.
        Plugins.requireConfig(this, config);
        if (config.sasl() == null || config.sasl().mechanism() == null) {
            throw new PluginConfigurationException("Sasl configuration is mandatory. Please set correctly the sasl.mechanism");
        }
        // The mechanism is compared upper-cased, so oauthbearer and OAuthBearer both select the
        // OAuth injector; any other value fails configuration.
        switch(config.sasl().mechanism().toUpperCase()) {
            case "OAUTHBEARER":
                SaslExtensionInjector injector = new SaslOAuthExtensionInjector();
                // Extension headers are passed on as given and may be null, since Sasl does not
                // require them.
                return new SaslExtensionConfig(injector, config.sasl().extensionHeaders());
            default:
                throw new PluginConfigurationException("Only OAUTHBEARER is supported when injecting parameters into the headers");
        }
    }

    @Override
    public Filter createFilter(FilterFactoryContext context, SaslExtensionConfig saslExtensionConfig) {
        return new SaslExtensionFilter(saslExtensionConfig);
    }

    @Override
    public void close(SaslExtensionConfig saslExtensionConfig) {
        FilterFactory.super.close(saslExtensionConfig);
    }

    /**
     * The config that comes from kroxy configuration file is represented by this object
     *
     * @param sasl             the sasl configuration which can contain:
     * <ul>
     *     <li>The mechanism. For now, only OAUTHBEARER is supported.</li>
     *     <li>The Sasl extension headers. Keys and Values in string.</li>
     * </ul>
     */
    public record Config(@JsonProperty(required = true) Sasl sasl) {

        /**
         * Repeats required=true on the accessor so Jackson treats sasl as mandatory when reading
         * the plugin config.
         */
        @JsonProperty(required = true)
        @Override
        public Sasl sasl() {
            return sasl;
        }
    }
}
