package io.confluent.gateway.router.dynamic;

import io.confluent.gateway.router.dynamic.config.DynamicRouterConfig;
import io.confluent.gateway.router.dynamic.dispatch.ApiHandler;
import io.confluent.gateway.router.dynamic.dispatch.DecodedExchange;
import io.confluent.gateway.router.dynamic.dispatch.HandlerRegistry;
import io.confluent.gateway.router.dynamic.dispatch.RoutingExchange;
import io.confluent.gateway.router.dynamic.handlers.ForwardingHandler;
import io.kroxylicious.kafka.common.message.MetadataRequestData;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.router.Router;
import io.kroxylicious.proxy.router.RouterContext;
import io.kroxylicious.proxy.router.RouterResponse;
import io.kroxylicious.proxy.topology.VirtualNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A kroxylicious {@link Router} that dispatches each request to the handler registered in a
 * {@link HandlerRegistry} for its API key and version, and after forwarded requests sends
 * keep-alive pings to secondary routes that have been idle.
 */
public class GatewayDynamicRouter implements Router {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayDynamicRouter.class);

    /** Client id set on keep-alive pings. */
    private static final String KEEP_ALIVE_CLIENT_ID = "gateway-keepalive";
    /** Metadata version used for the keep-alive ping (a minimal empty-topics request). */
    private static final short PING_METADATA_VERSION = 9;

    private final DynamicRouterState state;
    private final HandlerRegistry handlers;

    /** Whether keep-alive is on for this router; when off, no pings are ever sent. */
    private final boolean keepAliveEnabled;
    /** How long after its last ping a route is due another ping, in nanoseconds. */
    private final long idleThresholdNanos;
    /** Clock used to measure route inactivity; injectable by tests. */
    private final LongSupplier nanoClock;
    /** Nanotime of the last keep-alive ping on each route, initialized to router construction. */
    private final Map<String, Long> lastPingNanos = new HashMap<>();

    public GatewayDynamicRouter(final DynamicRouterState state, final HandlerRegistry handlers) {
        this(state, handlers, System::nanoTime);
    }

    GatewayDynamicRouter(final DynamicRouterState state, final HandlerRegistry handlers,
                         final LongSupplier nanoClock) {
        this.state = Objects.requireNonNull(state, "state");
        this.handlers = Objects.requireNonNull(handlers, "handlers");
        this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");
        final DynamicRouterConfig.KeepAlive keepAlive = state.config().keepAlive();
        this.keepAliveEnabled = keepAlive.enabled();
        // For example 30 seconds becomes 30,000,000,000 ns.
        this.idleThresholdNanos = TimeUnit.SECONDS.toNanos(keepAlive.idleThresholdSec());
        final long openedAt = nanoClock.getAsLong();
        // Every route starts as just pinged, so no ping is sent until a full threshold has passed
        // since construction. Because the map keys are exactly routeNames(), the lookup in
        // pingSecondaryRoutes never returns null.
        state.routeNames().forEach(krxRoute -> lastPingNanos.put(krxRoute, openedAt));
    }

    DynamicRouterState state() {
        return state;
    }

    @Override
    public CompletionStage<RouterResponse> onRequest(final ApiKeys apiKey,
                                                     final short apiVersion,
                                                     final RequestHeaderData header,
                                                     final ApiMessage request,
                                                     final RouterContext context) {
        final RoutingExchange exchange =
                new DecodedExchange(apiKey, apiVersion, header, request, context, state);
        final ApiHandler handler = handlers.handlerFor(apiKey, apiVersion);
        // The client response is produced before any ping is attempted and is returned unchanged
        // whatever the ping outcome.
        final CompletionStage<RouterResponse> response = handler.handle(exchange);
        // Keep-alive pings are sent only for requests served by the forwarding handler.
        if (keepAliveEnabled && handler instanceof ForwardingHandler) {
            pingSecondaryRoutesSafely(exchange);
        }
        return response;
    }

    /**
     * Runs the keep-alive check, logging and swallowing any runtime failure so the client's request
     * is still served.
     */
    private void pingSecondaryRoutesSafely(final RoutingExchange x) {
        try {
            pingSecondaryRoutes(x);
        } catch (final RuntimeException e) {
            // Only runtime exceptions are swallowed; an Error still propagates to the caller.
            x.withContext(LOGGER.atWarn()).setCause(e)
                    .log("Keep-alive check failed; serving the request without it");
        }
    }

    /**
     * Sends an async keep-alive ping on each non-bound route whose last ping is at least the configured
     * threshold ago. The ping response is dropped; a failure is metered.
     */
    private void pingSecondaryRoutes(final RoutingExchange x) {
        final long now = nanoClock.getAsLong();
        // With no bound route, null matches no route name, so every idle route is eligible.
        final String boundRoute = x.boundRoute().orElse(null);
        for (final String krxRoute : state.routeNames()) {
            if (krxRoute.equals(boundRoute)
                    || now - lastPingNanos.get(krxRoute) < idleThresholdNanos) {
                continue;
            }
            // The timestamp is recorded before sending, so a failed ping is not retried until
            // another full threshold has passed.
            lastPingNanos.put(krxRoute, now);
            ping(x, krxRoute);
        }
    }

    private void ping(final RoutingExchange x, final String krxRoute) {
        x.withContext(LOGGER.atDebug())
                .addKeyValue("krxRoute", krxRoute)
                .log("Sending keep-alive ping to secondary route");
        final VirtualNode node = x.context().anyNode(krxRoute);
        final RequestHeaderData header = new RequestHeaderData()
                .setRequestApiKey(ApiKeys.METADATA.id)
                .setRequestApiVersion(PING_METADATA_VERSION)
                .setClientId(KEEP_ALIVE_CLIENT_ID);
        // An empty, non-null topic list asks for no topics, and auto-creation is off, so the ping
        // cannot create or list topics.
        final MetadataRequestData ping = new MetadataRequestData()
                .setTopics(List.of())
                .setAllowAutoTopicCreation(false);
        // The ping is not awaited and its response is discarded; only a failure is recorded, per
        // route.
        x.context().sendRequest(node, header, ping).whenComplete((response, error) -> {
            if (error != null) {
                state.meter().keepAlivePingFailed(krxRoute);
            }
        });
    }
}
