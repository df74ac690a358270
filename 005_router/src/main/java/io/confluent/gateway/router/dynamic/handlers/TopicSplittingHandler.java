package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.dynamic.dispatch.ApiHandler;
import io.confluent.gateway.router.dynamic.dispatch.LogKeys;
import io.confluent.gateway.router.dynamic.dispatch.Reasons;
import io.confluent.gateway.router.dynamic.dispatch.RoutingExchange;
import io.confluent.gateway.router.response.ResponseAggregator;
import io.confluent.gateway.router.response.ResponseCollection;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.router.RouterResponse;
import io.kroxylicious.proxy.topology.VirtualNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for a request that addresses several topics which may be owned by different routes.
 * It splits the request per owning route, forwards each subset to a node of that route, merges
 * the per-leg responses, and appends the topics with no resolvable owning route to the merged
 * reply as rejected.
 *
 * <p>Subclasses supply only the family-shape primitives — name extraction, per-route request
 * subsetting, and rejected-row appending — plus a {@link ResponseAggregator} for the merge.
 *
 * @param <ReqT>  the family's request type
 * @param <RespT> the family's response type
 */
public abstract class TopicSplittingHandler<ReqT extends ApiMessage, RespT extends ApiMessage> implements ApiHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(TopicSplittingHandler.class);

    private final Class<ReqT> requestType;
    private final Class<RespT> responseType;
    private final ResponseAggregator<RespT> aggregator;

    /**
     * @param requestType  the family's request type, captured for a checked cast
     * @param responseType the family's response type, captured for a checked per-leg cast
     * @param aggregator   merges the per-route responses into one reply
     */
    protected TopicSplittingHandler(Class<ReqT> requestType, Class<RespT> responseType, ResponseAggregator<RespT> aggregator) {
        this.requestType = Objects.requireNonNull(requestType, "requestType");
        this.responseType = Objects.requireNonNull(responseType, "responseType");
        this.aggregator = Objects.requireNonNull(aggregator, "aggregator");
    }

    @Override
    public final CompletionStage<RouterResponse> handle(RoutingExchange x) {
        // A request of another type fails here with a ClassCastException.
        ReqT request = requestType.cast(x.request());
        List<String> topics = topicNames(request);
        // No topics means no backend is contacted; an empty response is returned.
        if (topics.isEmpty()) {
            return x.context().respondWith(emptyResponse()).completed();
        }

        Map<String, List<String>> topicsByRoute = new LinkedHashMap<>();
        List<String> unresolved = new ArrayList<>();
        // Repeated names are collapsed in first-seen order, so each topic is resolved, forwarded
        // and rejected at most once; [a, b, a] is handled as [a, b].
        for (String topic : new LinkedHashSet<>(topics)) {
            Optional<String> owner = x.state().ownerRoute(topic);
            if (owner.isPresent()) {
                // One list per owning route, with routes in the order their first topic was seen;
                // each route becomes exactly one leg.
                topicsByRoute.computeIfAbsent(owner.get(), r -> new ArrayList<>()).add(topic);
            }
            else {
                unresolved.add(topic);
            }
        }
        if (!unresolved.isEmpty()) {
            x.withContext(LOGGER.atWarn())
                    .addKeyValue("unresolvedTopics", unresolved)
                    .addKeyValue(LogKeys.REASON, Reasons.UNRESOLVABLE_TOPIC)
                    .log("Rejecting topics with no resolvable owning route");
            // Metered once per request, however many topics are unresolved.
            x.state().meter().rejected(x.apiKey(), Reasons.UNRESOLVABLE_TOPIC);
        }
        // Every topic is unresolved, so the reply is built locally without any backend call.
        if (topicsByRoute.isEmpty()) {
            return x.context().respondWith(appendRejected(emptyResponse(), unresolved)).completed();
        }

        ResponseCollection<RespT> collection = new ResponseCollection<>();
        List<CompletionStage<Void>> legs = topicsByRoute.entrySet().stream()
                .map(e -> sendToRoute(x, request, e.getKey(), e.getValue(), collection))
                .toList();
        // If any leg fails the whole exchange fails; no partial merge is returned.
        return allOf(legs).thenCompose(ignored -> {
            RespT merged = aggregator.aggregate(collection, x.context().sessionId());
            // appendRejected is skipped when every topic resolved to a route.
            RespT response = unresolved.isEmpty() ? merged : appendRejected(merged, unresolved);
            return x.context().respondWith(response).completed();
        });
    }

    private CompletionStage<Void> sendToRoute(
                                              RoutingExchange x,
                                              ReqT request,
                                              String route,
                                              List<String> routeTopics,
                                              ResponseCollection<RespT> collection) {
        x.withContext(LOGGER.atDebug())
                .addKeyValue("krxRoute", route)
                .addKeyValue("topics", routeTopics)
                .log("Forwarding split request");
        VirtualNode node = x.context().anyNode(route);
        // Set.copyOf throws on a null element, so topicNames must not return null names for topics
        // that have an owning route.
        ReqT subRequest = subsetForRoute(request, Set.copyOf(routeTopics));
        return x.context().sendRequest(node, x.header(), subRequest)
                .thenAccept(body -> collection.addResponse(route, node, responseType.cast(body)));
    }

    private static CompletableFuture<Void> allOf(List<? extends CompletionStage<?>> stages) {
        return CompletableFuture.allOf(stages.stream()
                .map(CompletionStage::toCompletableFuture)
                .toArray(CompletableFuture[]::new));
    }

    /** The topic names this request addresses, for splitting and rejection. */
    protected abstract List<String> topicNames(ReqT request);

    /** A request containing only the topics in {@code routeTopics}. */
    protected abstract ReqT subsetForRoute(ReqT request, Set<String> routeTopics);

    /** An empty response of this family's type. */
    protected abstract RespT emptyResponse();

    /** Appends a rejected row for each {@code unresolved} topic to {@code response}. */
    protected abstract RespT appendRejected(RespT response, List<String> unresolved);
}
