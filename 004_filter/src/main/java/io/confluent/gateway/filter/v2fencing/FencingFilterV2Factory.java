/*
 * Plugin factory that compiles the fencing configuration into one shared rule set and hands that
 * same set to every filter it creates.
 */
package io.confluent.gateway.filter.v2fencing;

import io.confluent.gateway.filter.v2fencing.config.FencingFilterV2Config;
import io.kroxylicious.proxy.filter.FilterFactory;
import io.kroxylicious.proxy.filter.FilterFactoryContext;
import io.kroxylicious.proxy.plugin.Plugin;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;
import io.kroxylicious.proxy.plugin.Plugins;

@Plugin(configType = FencingFilterV2Config.class)
public class FencingFilterV2Factory implements FilterFactory<FencingFilterV2Config, FencingFilterV2State> {

    @Override
    public FencingFilterV2State initialize(final FilterFactoryContext context, final FencingFilterV2Config config)
            throws PluginConfigurationException {
        // Rejects a missing configuration with PluginConfigurationException; an invalid topic
        // pattern fails while the state is being built.
        Plugins.requireConfig(this, config);
        return new FencingFilterV2State(config);
    }

    @Override
    public FencingFilterV2 createFilter(final FilterFactoryContext context, final FencingFilterV2State state) {
        // Each filter is new, but all share this one immutable state.
        return new FencingFilterV2(state);
    }
}
