// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.reload;

public class ConcurrentReconfigureException extends RuntimeException {

    public ConcurrentReconfigureException(String message) {
        super(message);
    }
}
