/*
 * Sends every request unchanged to a node of one route fixed at construction, logs that route at
 * debug level, and returns the backend's response body as the client's reply.
 */
package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.dynamic.dispatch.ApiHandler;
import io.confluent.gateway.router.dynamic.dispatch.LogKeys;
import io.confluent.gateway.router.dynamic.dispatch.RoutingExchange;
import io.kroxylicious.proxy.router.RouterResponse;
import io.kroxylicious.proxy.topology.VirtualNode;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards the request unchanged to any node of a fixed backing route.
 */
public class PinnedRouteHandler implements ApiHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(PinnedRouteHandler.class);

    private final String routeName;

    public PinnedRouteHandler(String routeName) {
        // A null route name fails here at construction with a NullPointerException naming
        // routeName, instead of later while handling a request.
        this.routeName = Objects.requireNonNull(routeName, "routeName");
    }

    @Override
    public CompletionStage<RouterResponse> handle(RoutingExchange x) {
        x.withContext(LOGGER.atDebug())
                .addKeyValue(LogKeys.KRX_ROUTE, routeName)
                .log("Pinning request to coordination route");
        // The node is chosen by routeName alone, not by the connection's own virtual node.
        VirtualNode node = x.context().anyNode(routeName);
        // The body is relayed without rewriting; if the send completes exceptionally, thenCompose
        // passes that failure to the returned stage.
        return x.context().sendRequest(node, x.header(), x.request())
                .thenCompose(body -> x.context().respondWith(body).completed());
    }
}
