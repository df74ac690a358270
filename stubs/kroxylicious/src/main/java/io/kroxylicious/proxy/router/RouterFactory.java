// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.router;

import io.kroxylicious.proxy.plugin.PluginConfigurationException;

public interface RouterFactory<C, I> {

    I initialize(RouterFactoryContext context, C config) throws PluginConfigurationException;

    Router createRouter(RouterFactoryContext context, I initializationData);
}
