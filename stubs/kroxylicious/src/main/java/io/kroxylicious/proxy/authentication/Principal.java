// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.authentication;

public interface Principal {

    String name();
}
