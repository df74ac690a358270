/*
 * Builds the table that maps each Kafka API key to the handler serving it, reading coordination
 * settings from the router state. It hands that table to a registry builder, which falls back to a
 * rejecting handler for anything unregistered. Some keys share one handler instance. The
 * API_VERSIONS handler merges backend answers against the builder's own set of supported APIs.
 */
package io.confluent.gateway.router.dynamic;

import io.confluent.gateway.router.dynamic.dispatch.ApiHandler;
import io.confluent.gateway.router.dynamic.dispatch.HandlerRegistry;
import io.confluent.gateway.router.dynamic.dispatch.LogKeys;
import io.confluent.gateway.router.dynamic.dispatch.Reasons;
import io.confluent.gateway.router.dynamic.dispatch.SupportedApis;
import io.confluent.gateway.router.dynamic.handlers.ApiVersionsIntersectAggregator;
import io.confluent.gateway.router.dynamic.handlers.CreateTopicsHandler;
import io.confluent.gateway.router.dynamic.handlers.DeleteTopicsHandler;
import io.confluent.gateway.router.dynamic.handlers.FetchHandler;
import io.confluent.gateway.router.dynamic.handlers.FindCoordinatorHandler;
import io.confluent.gateway.router.dynamic.handlers.ForwardingHandler;
import io.confluent.gateway.router.dynamic.handlers.InitProducerIdHandler;
import io.confluent.gateway.router.dynamic.handlers.ListOffsetsHandler;
import io.confluent.gateway.router.dynamic.handlers.MetadataApiHandler;
import io.confluent.gateway.router.dynamic.handlers.OffsetForLeaderEpochHandler;
import io.confluent.gateway.router.dynamic.handlers.PinnedRouteHandler;
import io.confluent.gateway.router.dynamic.handlers.ProduceHandler;
import io.confluent.gateway.router.dynamic.handlers.SaslAuthenticateAggregator;
import io.confluent.gateway.router.dynamic.handlers.SaslHandshakeAggregator;
import io.confluent.gateway.router.dynamic.handlers.ScatterGatherHandler;
import io.kroxylicious.kafka.common.message.ApiVersionsResponseData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateResponseData;
import io.kroxylicious.kafka.common.message.SaslHandshakeResponseData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.Errors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the Kafka API key to handler mapping.
 */
final class ApiHandlers {

    /**
     * Used only by the fallback handler, to warn about rejected requests.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiHandlers.class);

    /** Handles an API or version not in {@link SupportedApis} by answering with UNSUPPORTED_VERSION. */
    private static final ApiHandler UNSUPPORTED = exchange -> {
        // The log and the meter call below use the same reason constant, so log lines and
        // rejection metrics can be matched up.
        exchange.withContext(LOGGER.atWarn())
                .addKeyValue(LogKeys.REASON, Reasons.UNADVERTISED_API)
                .log("Rejecting request for an API version the gateway does not advertise");
        // Counts the rejection against the request's API key on the meter in the router state.
        exchange.state().meter().rejected(exchange.apiKey(), Reasons.UNADVERTISED_API);
        // Answers the client directly with UNSUPPORTED_VERSION, naming the API and version in the
        // error message; completed() wraps that reply as the stage the handler returns.
        return exchange.context()
                .respondWithError(exchange.header(), exchange.request(),
                        Errors.UNSUPPORTED_VERSION,
                        "dynamic routing does not support API " + exchange.apiKey()
                                + " at version " + exchange.apiVersion())
                .completed();
    };

    /**
     * Only holds static members and is never instantiated.
     */
    private ApiHandlers() {
    }

    /**
     * Called once per initialize. The handler instances built here are shared by every router
     * created from the same init result, so they see the same state object.
     */
    static HandlerRegistry registryFor(final DynamicRouterState state) {
        // UNSUPPORTED is the default handler for keys or versions with no registration.
        final HandlerRegistry.Builder builder = HandlerRegistry.builder(UNSUPPORTED);
        // Taken from the builder before any register call and passed to the API_VERSIONS
        // aggregator, so that aggregator reads the same SupportedApis object the builder holds.
        final SupportedApis supportedApis = builder.supportedApis();
        // Moving an API key onto or off ForwardingHandler also changes which requests can trigger
        // keep-alive pings, because the router sends pings only when the selected handler is a
        // ForwardingHandler. Each ScatterGatherHandler is typed by the response class its
        // aggregator combines.
        return builder
                .register(new ScatterGatherHandler<>(ApiVersionsResponseData.class,
                        new ApiVersionsIntersectAggregator(supportedApis)), ApiKeys.API_VERSIONS)
                .register(new MetadataApiHandler(state), ApiKeys.METADATA)
                .register(new FindCoordinatorHandler(state.config().coordination().group()),
                        ApiKeys.FIND_COORDINATOR)
                .register(new FetchHandler(), ApiKeys.FETCH)
                .register(new ForwardingHandler(),
                        ApiKeys.JOIN_GROUP, ApiKeys.SYNC_GROUP, ApiKeys.HEARTBEAT,
                        ApiKeys.LEAVE_GROUP, ApiKeys.OFFSET_COMMIT, ApiKeys.OFFSET_FETCH)
                .register(new InitProducerIdHandler(state.config().coordination().producerId(),
                        state.config().coordination().producerIdOffset()), ApiKeys.INIT_PRODUCER_ID)
                .register(new ProduceHandler(), ApiKeys.PRODUCE)
                .register(new CreateTopicsHandler(), ApiKeys.CREATE_TOPICS)
                .register(new DeleteTopicsHandler(), ApiKeys.DELETE_TOPICS)
                .register(new ListOffsetsHandler(), ApiKeys.LIST_OFFSETS)
                .register(new OffsetForLeaderEpochHandler(), ApiKeys.OFFSET_FOR_LEADER_EPOCH)
                .register(new PinnedRouteHandler(state.config().coordination().telemetry()),
                        ApiKeys.GET_TELEMETRY_SUBSCRIPTIONS, ApiKeys.PUSH_TELEMETRY)
                .register(new ScatterGatherHandler<>(SaslHandshakeResponseData.class,
                        new SaslHandshakeAggregator()), ApiKeys.SASL_HANDSHAKE)
                .register(new ScatterGatherHandler<>(SaslAuthenticateResponseData.class,
                        new SaslAuthenticateAggregator()), ApiKeys.SASL_AUTHENTICATE)
                .build();
    }
}
