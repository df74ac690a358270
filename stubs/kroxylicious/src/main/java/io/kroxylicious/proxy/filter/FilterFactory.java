// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.filter;

import io.kroxylicious.proxy.plugin.PluginConfigurationException;

public interface FilterFactory<C, I> {

    I initialize(FilterFactoryContext context, C config) throws PluginConfigurationException;

    Filter createFilter(FilterFactoryContext context, I initializationData);

    default void close(I initializationData) {
    }
}
