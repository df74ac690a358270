package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.dynamic.dispatch.LogKeys;
import io.confluent.gateway.router.dynamic.dispatch.Reasons;
import io.confluent.gateway.router.dynamic.dispatch.RoutingExchange;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.router.RouterResponse;
import io.kroxylicious.proxy.topology.VirtualNode;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ForwardingHandler} for a partitioned family whose topic ownership is enforced before
 * forwarding.
 *
 * <p>Resolves the {@link VirtualNode} of the connection, rejects topics the addressed route does not
 * own ({@link #misRoutedTopics}), forwards only the accepted remainder ({@link #removeMisRoutedTopics})
 * and appends the rejected rows ({@link #appendRejected}) to the response so the client can refresh
 * its metadata and re-route.
 */
public abstract class PartitionedForwardingHandler extends ForwardingHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(PartitionedForwardingHandler.class);

    @Override
    public CompletionStage<RouterResponse> handle(RoutingExchange x) {
        // Without a virtual node the connection cannot name a target node, so the request is
        // answered by bootstrapConnectionError and nothing is forwarded.
        Optional<VirtualNode> node = x.context().virtualNode();
        if (node.isEmpty()) {
            return bootstrapConnectionError(x);
        }

        Set<String> rejected = misRoutedTopics(x);
        // When no topic is rejected the original request is forwarded as is, with no copy and
        // nothing appended to the response.
        if (rejected.isEmpty()) {
            return x.context().sendRequest(node.get(), x.header(), x.request())
                    .thenCompose(body -> x.context().respondWith(body).completed());
        }

        x.withContext(LOGGER.atInfo())
                .addKeyValue("rejectedTopics", rejected)
                .addKeyValue(LogKeys.KRX_ROUTE, x.boundRoute().orElse(null))
                .addKeyValue(LogKeys.REASON, Reasons.CROSS_CLUSTER_OWNERSHIP)
                .log("Rejecting topics not owned by the addressed route (stale metadata)");
        // Metered once per request, however many topics were rejected.
        x.state().meter().rejected(x.apiKey(), Reasons.CROSS_CLUSTER_OWNERSHIP);

        // An empty result means every topic was rejected; the backend is then never contacted.
        Optional<ApiMessage> kept = removeMisRoutedTopics(x.request(), rejected);
        if (kept.isEmpty()) {
            // The local empty response carries only the rejected rows.
            return x.context().respondWith(appendRejected(emptyResponse(), x.request(), rejected)).completed();
        }

        x.withContext(LOGGER.atInfo())
                .addKeyValue(LogKeys.KRX_ROUTE, x.boundRoute().orElse(null))
                .addKeyValue("rejectTopics", rejected.size())
                .log("Forwarding request");
        // Rejected rows are built from the exchange's full request, because kept no longer holds
        // the rejected topics.
        return x.context().sendRequest(node.get(), x.header(), kept.get())
                .thenCompose(body -> x.context().respondWith(appendRejected(body, x.request(), rejected)).completed());
    }

    /** Returns a copy of {@code request} with the {@code rejected} topics removed, or empty when
     * every topic was rejected (nothing to forward). */
    protected abstract Optional<ApiMessage> removeMisRoutedTopics(ApiMessage request, Set<String> rejected);

    /** An empty response of this family's type (used when every topic is rejected). */
    protected abstract ApiMessage emptyResponse();

    /** Appends one rejected row per {@code rejected} topic, using the topic identity from {@code request}. */
    protected abstract ApiMessage appendRejected(ApiMessage response, ApiMessage request, Set<String> rejected);
}
