// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.plugin;

public class PluginConfigurationException extends RuntimeException {

    public PluginConfigurationException(String message) {
        super(message);
    }

    public PluginConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
