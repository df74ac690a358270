package io.confluent.gateway.router.dynamic.dispatch;

import io.kroxylicious.proxy.router.RouterResponse;

import java.util.concurrent.CompletionStage;

/** Handler invoked for one API key; a function of the {@link RoutingExchange}. */
@FunctionalInterface
public interface ApiHandler {

    /**
     * Returns a stage that completes with the response for this exchange.
     */
    CompletionStage<RouterResponse> handle(RoutingExchange exchange);
}
