package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.dynamic.dispatch.ApiHandler;
import io.confluent.gateway.router.dynamic.dispatch.LogKeys;
import io.confluent.gateway.router.dynamic.dispatch.Reasons;
import io.confluent.gateway.router.dynamic.dispatch.RoutingExchange;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.router.RouterResponse;
import io.kroxylicious.proxy.topology.VirtualNode;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler shared by the forwarding dispatch paths: forwards the request to the addressed broker and
 * relays the response verbatim. Subclasses add an optional cross-cluster-validation gate via
 * {@link #requestedTopics(RoutingExchange)} and the {@link #misRoutedTopics} /
 * {@link #rejectNonConsumerReplica} primitives.
 */
public class ForwardingHandler implements ApiHandler {

  /** Replica id sentinel: this connection is a consumer, not a follower fetcher. */
  protected static final int CONSUMER_REPLICA_ID = -1;

  private static final Logger LOGGER = LoggerFactory.getLogger(ForwardingHandler.class);

  @Override
  public CompletionStage<RouterResponse> handle(RoutingExchange x) {
    // A forwarding API must arrive on a broker-specific connection so the addressed broker is
    // known; on a bootstrap connection it is absent. Reject with INVALID_REQUEST rather than
    // guessing a route.
    Optional<VirtualNode> node = x.context().virtualNode();
    if (node.isEmpty()) {
      return bootstrapConnectionError(x);
    }
    // The broker's reply is relayed unchanged. If the send fails, the returned stage completes
    // exceptionally and respondWith is never reached.
    return x.context().sendRequest(node.get(), x.header(), x.request())
        .thenCompose(body -> x.context().respondWith(body).completed());
  }

  /** Topic names the request routes on, or empty when cross-cluster validation does not apply. */
  protected Set<String> requestedTopics(RoutingExchange x) {
    // With the default empty set, misRoutedTopics returns empty, so plain forwarding applies no
    // cross-cluster gate. Subclasses opt in by overriding this.
    return Set.of();
  }

  // ---- helpers for subclasses doing per-topic cross-cluster validation ----

  /**
   * Returns the subset of {@link #requestedTopics(RoutingExchange)} whose resolved owner route does
   * not match the connection's {@code boundRoute}. Empty when cross-cluster validation is inactive
   * for this exchange or when every requested topic resolves to the bound route. An empty owner
   * route or an absent bound route is treated as a mismatch.
   */
  protected final Set<String> misRoutedTopics(RoutingExchange x) {
    // This is checked before requestedTopics, so the request is not walked at all while validation
    // is inactive.
    if (!x.state().crossClusterValidationActive()) {
      return Set.of();
    }
    Set<String> topics = requestedTopics(x);
    if (topics.isEmpty()) {
      return Set.of();
    }
    Optional<String> boundRoute = x.boundRoute();
    // Insertion order follows the iteration order of the requested-topics set.
    Set<String> misRouted = new LinkedHashSet<>();
    for (String topic : topics) {
      if (!krxRouteMatches(x.state().ownerRoute(topic), boundRoute)) {
        misRouted.add(topic);
      }
    }
    return misRouted;
  }

  /**
   * Rejects a forwarding API arriving on a bootstrap connection (no addressed broker). Records the
   * meter and builds the {@link Errors#INVALID_REQUEST} response in one call.
   */
  protected final CompletionStage<RouterResponse> bootstrapConnectionError(RoutingExchange x) {
    x.withContext(LOGGER.atWarn())
        .addKeyValue(LogKeys.REASON, Reasons.BOOTSTRAP_CONNECTION)
        .log("Rejecting forwarding API on a bootstrap connection (no addressed broker)");
    // The meter is recorded before the error response is built, so every rejection is counted
    // once.
    x.state().meter().rejected(x.apiKey(), Reasons.BOOTSTRAP_CONNECTION);
    return x.context().respondWithError(
        x.header(), x.request(), Errors.INVALID_REQUEST,
        "forwarding API " + x.apiKey() + " requires a broker-specific connection").completed();
  }

  /**
   * Rejects a consumer-only API carrying a non-consumer replicaId. Records a single rejection meter
   * and builds the {@link Errors#INVALID_REQUEST} response. Shared by the LIST_OFFSETS and
   * OFFSET_FOR_LEADER_EPOCH handlers.
   */
  protected final CompletionStage<RouterResponse> rejectNonConsumerReplica(RoutingExchange x, int replicaId) {
    x.withContext(LOGGER.atWarn())
        .addKeyValue(LogKeys.REASON, Reasons.NON_CONSUMER_REPLICA)
        .addKeyValue("replicaId", replicaId)
        .log("Rejecting non-consumer replicaId on consumer-only API");
    x.state().meter().rejected(x.apiKey(), Reasons.NON_CONSUMER_REPLICA);
    return x.context().respondWithError(
        x.header(), x.request(), Errors.INVALID_REQUEST,
        x.apiKey() + " with replicaId " + replicaId + " (not a consumer request) is not served by the virtual cluster").completed();
  }

  /**
   * Fails closed. Two absent routes do not match, so a connection with no bound route flags every
   * requested topic.
   */
  private static boolean krxRouteMatches(Optional<String> ownerRoute, Optional<String> boundRoute) {
    return ownerRoute.isPresent() && boundRoute.isPresent() && ownerRoute.get().equals(boundRoute.get());
  }
}
