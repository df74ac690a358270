package io.confluent.gateway.router.dynamic.dispatch;

import io.confluent.gateway.router.dynamic.DynamicRouterState;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.router.RouterContext;

/**
 * Default {@link RoutingExchange}: the decoded {@code request} alongside the original framing and context.
 */
public record DecodedExchange(
                              ApiKeys apiKey,
                              short apiVersion,
                              RequestHeaderData header,
                              ApiMessage request,
                              RouterContext context,
                              DynamicRouterState state)
        implements RoutingExchange {}
