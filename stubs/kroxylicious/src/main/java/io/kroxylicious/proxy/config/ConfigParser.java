// Stands in for the proxy host's runtime (the host is not served): parses the proxy YAML and finds plug-ins by ServiceLoader.
package io.kroxylicious.proxy.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.ServiceLoader;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.kroxylicious.proxy.plugin.PluginConfigurationException;

public class ConfigParser implements PluginFactoryRegistry {

    private final ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

    public Configuration parseConfiguration(InputStream stream) {
        try {
            Configuration configuration = mapper.readValue(stream, Configuration.class);
            if (configuration == null) {
                throw new IllegalArgumentException("Proxy configuration is empty");
            }
            return configuration;
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Could not parse proxy configuration: " + e.getMessage(), e);
        }
    }

    @Override
    public <P> P pluginInstance(Class<P> pluginType, String typeName) {
        List<ServiceLoader.Provider<P>> providers = ServiceLoader.load(pluginType).stream().toList();
        List<ServiceLoader.Provider<P>> matching = providers.stream()
                .filter(p -> p.type().getName().equals(typeName) || p.type().getSimpleName().equals(typeName))
                .toList();
        if (matching.size() != 1) {
            throw new PluginConfigurationException((matching.isEmpty() ? "Unknown " : "Ambiguous ") + pluginType.getSimpleName()
                    + " type '" + typeName + "'; known types: " + providers.stream().map(p -> p.type().getName()).toList());
        }
        return matching.get(0).get();
    }
}
