/*
 * Handles FindCoordinator lookups. A lookup with a key type other than group is logged at warn,
 * counted by the state's meter, and answered locally with INVALID_REQUEST, so nothing is sent to a
 * backend. A group lookup is logged at debug with the route name, sent to a node of the single
 * configured coordinator route, and that backend's reply body is returned as the response.
 */
package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.dynamic.dispatch.ApiHandler;
import io.confluent.gateway.router.dynamic.dispatch.LogKeys;
import io.confluent.gateway.router.dynamic.dispatch.Reasons;
import io.confluent.gateway.router.dynamic.dispatch.RoutingExchange;
import io.kroxylicious.kafka.common.message.FindCoordinatorRequestData;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.router.RouterResponse;
import io.kroxylicious.proxy.topology.VirtualNode;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes every {@code FindCoordinator} to one configured coordination route. Only the group key
 * type (0) is handled; other key types are rejected with {@code INVALID_REQUEST}.
 */
public class FindCoordinatorHandler implements ApiHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(FindCoordinatorHandler.class);

    /** {@code FindCoordinatorRequest.CoordinatorType.GROUP}. */
    private static final byte GROUP_KEY_TYPE = 0;

    /**
     * Non-null route name, fixed for the life of the handler and used for every group lookup.
     */
    private final String coordinatorRoute;

    /** @param coordinatorRoute the route all coordinator lookups are sent to */
    public FindCoordinatorHandler(String coordinatorRoute) {
        this.coordinatorRoute = Objects.requireNonNull(coordinatorRoute, "coordinatorRoute");
    }

    @Override
    public CompletionStage<RouterResponse> handle(RoutingExchange x) {
        FindCoordinatorRequestData request = (FindCoordinatorRequestData) x.request();
        // A compare against 0: for example, keyType 1 takes the reject path.
        if (request.keyType() != GROUP_KEY_TYPE) {
            // Only group coordinator lookups are supported.
            x.withContext(LOGGER.atWarn())
                    .addKeyValue(LogKeys.REASON, Reasons.UNSUPPORTED_KEY_TYPE)
                    .addKeyValue("keyType", request.keyType())
                    .log("Rejecting request with unsupported keyType");
            // The meter records the rejection under the same reason code the log event carries.
            x.state().meter().rejected(x.apiKey(), Reasons.UNSUPPORTED_KEY_TYPE);
            // The error reply is built from the original header and request. Its message names the
            // api key and the key type, e.g. "FIND_COORDINATOR keyType 1 is not supported by
            // dynamic routing".
            return x.context()
                    .respondWithError(x.header(), x.request(), Errors.INVALID_REQUEST,
                            x.apiKey() + " keyType " + request.keyType() + " is not supported by dynamic routing")
                    .completed();
        }

        x.withContext(LOGGER.atDebug())
                .addKeyValue(LogKeys.KRX_ROUTE, coordinatorRoute)
                .log("Pinning request to coordination route");
        // anyNode chooses the node within the coordinator route; this handler does not pick a
        // specific broker.
        VirtualNode node = x.context().anyNode(coordinatorRoute);
        // The backend body is passed back as-is. If the send fails, the stage completes
        // exceptionally and thenCompose never runs.
        return x.context().sendRequest(node, x.header(), x.request())
                .thenCompose(body -> x.context().respondWith(body).completed());
    }
}
