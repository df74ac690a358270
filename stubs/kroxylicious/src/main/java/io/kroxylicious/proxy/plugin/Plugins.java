// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.plugin;

public final class Plugins {

    private Plugins() {
    }

    public static <C> C requireConfig(Object plugin, C config) {
        if (config == null) {
            throw new PluginConfigurationException(plugin.getClass().getSimpleName() + " requires configuration, but config object is null");
        }
        return config;
    }
}
