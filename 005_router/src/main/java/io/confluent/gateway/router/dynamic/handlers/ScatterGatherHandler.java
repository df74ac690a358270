package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.dynamic.dispatch.ApiHandler;
import io.confluent.gateway.router.dynamic.dispatch.RoutingExchange;
import io.confluent.gateway.router.response.ResponseAggregator;
import io.confluent.gateway.router.response.ResponseCollection;
import io.kroxylicious.kafka.common.message.MetadataRequestData;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.router.RouterResponse;
import io.kroxylicious.proxy.topology.VirtualNode;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler that sends the request to <b>every</b> backing route of the current logical
 * route, awaits all responses, and hands the collected set to a {@link ResponseAggregator}.
 *
 * <p>A single-route logical route degenerates to one leg and the aggregator is still
 * invoked with a single-item collection.
 *
 * <p>Each leg's response is cast to {@code bodyType} before it is collected.
 */
public class ScatterGatherHandler<B extends ApiMessage> implements ApiHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScatterGatherHandler.class);

    private final Class<B> bodyType;
    private final ResponseAggregator<B> aggregator;

    public ScatterGatherHandler(Class<B> bodyType, ResponseAggregator<B> aggregator) {
        this.bodyType = Objects.requireNonNull(bodyType, "bodyType");
        this.aggregator = Objects.requireNonNull(aggregator, "aggregator");
    }

    private static CompletableFuture<Void> allOf(List<? extends CompletionStage<?>> futures) {
        return CompletableFuture.allOf(futures.stream()
                .map(CompletionStage::toCompletableFuture)
                .toArray(CompletableFuture[]::new));
    }

    @Override
    public CompletionStage<RouterResponse> handle(RoutingExchange x) {
        return scatter(x).thenCompose(collection -> {
            // The hook sees the collection before aggregation; its failure never blocks the reply.
            onCollectedSafely(x, collection);
            // The aggregator is invoked even when there is only one leg.
            return x.context().respondWith(aggregator.aggregate(collection, x.context().sessionId())).completed();
        });
    }

    /**
     * Runs {@link #onCollected} with a guard: it is observational, so a thrown exception is
     * logged and the merged response is still served.
     */
    private void onCollectedSafely(RoutingExchange x, ResponseCollection<B> collection) {
        try {
            onCollected(x, collection);
        } catch (RuntimeException e) {
            x.withContext(LOGGER.atError()).log("onCollected hook failed; serving the merged response anyway", e);
        }
    }

    /**
     * Observational hook invoked with the collected per-leg responses just before they are merged.
     *
     * @param x          the exchange being handled
     * @param collection the per-leg responses keyed by route
     */
    protected void onCollected(RoutingExchange x, ResponseCollection<B> collection) {
    }

    /** Sends one leg to every backing route of the current logical route. */
    private CompletionStage<ResponseCollection<B>> scatter(RoutingExchange x) {
        Set<String> routes = x.state().routeNames();
        // Thrown directly from handle rather than returned as a failed stage.
        if (routes.isEmpty()) {
            throw new IllegalStateException("fan-out requires at least one backing route");
        }
        // Shared by all legs; each leg adds its entry when it completes, so additions follow
        // completion order, not route order.
        ResponseCollection<B> collection = new ResponseCollection<>();
        List<CompletionStage<Void>> legs = routes.stream()
                .map(route -> sendRequestToRoute(x, route, collection))
                .toList();
        // If any leg fails, the combined stage fails and the aggregator is never called with a
        // partial collection.
        return allOf(legs).thenApply(ignored -> collection);
    }

    /** Sends this handler's leg request to any node of the named route. */
    private CompletionStage<Void> sendRequestToRoute(
                                                     RoutingExchange x,
                                                     String route,
                                                     ResponseCollection<B> collection) {
        VirtualNode node = x.context().anyNode(route);
        // Each leg gets its own copy, so legs never share or change the exchange's request.
        return x.context().sendRequest(node, x.header(), requestForLeg(x.request()))
                .whenComplete((body, error) -> {
                    if (error != null) {
                        // Observe each leg's own failure; the outer failure is still
                        // propagated via allOf.
                        x.state().meter().fanoutLegFailed(x.apiKey());
                    }
                })
                .thenAccept(body -> collection.addResponse(route, node, bodyType.cast(body)));
    }

    /**
     * The request copy sent to each leg. The unknown tagged fields of the request are copied onto
     * the duplicate explicitly, at top level and, for {@link MetadataRequestData}, on each topic.
     * The exchange's request is never mutated.
     */
    private static ApiMessage requestForLeg(ApiMessage request) {
        ApiMessage copy = (ApiMessage) request.duplicate();
        // The client's unknown tagged fields are added onto the copy so every backend receives
        // them.
        copy.unknownTaggedFields().addAll(request.unknownTaggedFields());
        // Null topics leave nothing to copy per topic.
        if (request instanceof MetadataRequestData original && original.topics() != null) {
            var topics = ((MetadataRequestData) copy).topics();
            // Pairs topics by index, which holds only while the copy lists the same topics in the
            // same order as the original.
            for (int i = 0; i < topics.size(); i++) {
                topics.get(i).unknownTaggedFields().addAll(original.topics().get(i).unknownTaggedFields());
            }
        }
        return copy;
    }
}
