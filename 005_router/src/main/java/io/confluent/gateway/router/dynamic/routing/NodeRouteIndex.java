package io.confluent.gateway.router.dynamic.routing;

import io.kroxylicious.proxy.topology.VirtualNode;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the virtual-node → Kroxylicious-route mapping, exposed as a direct map read.
 *
 * <p>One entry per virtual node. A route that re-appears with the <em>same</em> value is silently
 * ignored, and a node that is re-mapped to a <em>different</em> route has its mapping replaced
 * with a warning logged.</p>
 */
public final class NodeRouteIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger(NodeRouteIndex.class);

    private final Map<VirtualNode, String> routeByNode = new ConcurrentHashMap<>();

    /**
     * Upserts the mapping {@code node → route}. Re-upserting the same mapping is a no-op; a
     * differing route for the same virtual node replaces the prior mapping and logs a warning.
     */
    public void upsert(VirtualNode node, String route) {
        // Route must be non-null: equals is called on it, and ConcurrentHashMap rejects null
        // values.
        final String previous = routeByNode.get(node);
        // A null previous means this is the first mapping, so it falls through to the put without
        // a warning.
        if (route.equals(previous)) {
            return;
        }
        // Warns only when replacing a different existing route.
        if (previous != null) {
            LOGGER.atWarn()
                    .addKeyValue("previousKrxRoute", previous)
                    .addKeyValue("krxRoute", route)
                    .log("Virtual node re-mapped to a different route; using the newer mapping");
        }
        routeByNode.put(node, route);
    }

    /** Returns the Kroxylicious route the virtual node is mapped to, if known. */
    public Optional<String> routeOf(VirtualNode node) {
        // Node must be non-null, because ConcurrentHashMap.get rejects null keys.
        return Optional.ofNullable(routeByNode.get(node));
    }

    /** The number of virtual nodes currently mapped to a route. */
    public int size() {
        return routeByNode.size();
    }
}
