// Stands in for the proxy host's runtime (the host is not served): where the proxy finds its plug-ins.
package io.kroxylicious.proxy.config;

public interface PluginFactoryRegistry {

    <P> P pluginInstance(Class<P> pluginType, String typeName);
}
