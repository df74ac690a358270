// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.reload;

import java.util.List;

public record ReconfigureResult(List<ReconfigureError> errors) {

    public boolean hasErrors() {
        return !errors.isEmpty();
    }
}
