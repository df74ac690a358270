// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.router;

import java.util.Set;

public record RouterFactoryContext(String routerName, String virtualClusterName, Set<String> routeNames) {
}
