package io.confluent.gateway.router.dynamic.dispatch;

import io.confluent.gateway.router.dynamic.DynamicRouterState;
import io.confluent.gateway.router.dynamic.config.DynamicRouterConfig;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.router.RouterContext;

import java.util.Optional;

import org.slf4j.spi.LoggingEventBuilder;

/**
 * Everything a handler needs to decide where a request goes and what to do with the responses: the
 * decoded exchange, the dynamic state, and the kroxylicious context.
 */
public interface RoutingExchange {

    ApiKeys apiKey();

    short apiVersion();

    RequestHeaderData header();

    ApiMessage request();

    RouterContext context();

    DynamicRouterState state();

    /** Resolved from the state on each call. */
    default DynamicRouterConfig config() {
        // Not cached: each call reads whatever config the state holds at that moment.
        return state().config();
    }

    /** The route this connection's virtual node is bound to, if any. */
    default Optional<String> boundRoute() {
        // Empty when the context has no virtual node or when that node has no route.
        return context().virtualNode().flatMap(state().nodeRoutes()::routeOf);
    }

    /** Carries the canonical dispatch keys — session id, api key/version — onto a log event. */
    default LoggingEventBuilder withContext(LoggingEventBuilder event) {
        // Adds keys named by LogKeys and returns the same builder so callers can chain further
        // keys.
        return event.addKeyValue(LogKeys.SESSION_ID, context().sessionId())
                .addKeyValue(LogKeys.API_KEY, apiKey())
                .addKeyValue(LogKeys.API_VERSION, apiVersion());
    }
}
