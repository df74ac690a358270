// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.reload;

import java.util.List;

public class StaticConfigurationChangedException extends RuntimeException {

    private final List<String> humanReadableIdentifiers;

    public StaticConfigurationChangedException(List<String> humanReadableIdentifiers) {
        super("Configuration change cannot be applied live; changed static fields: " + humanReadableIdentifiers);
        this.humanReadableIdentifiers = List.copyOf(humanReadableIdentifiers);
    }

    public List<String> humanReadableIdentifiers() {
        return humanReadableIdentifiers;
    }
}
