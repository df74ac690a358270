package io.confluent.gateway.router.dynamic;

import io.confluent.gateway.router.dynamic.dispatch.HandlerRegistry;

/**
 * The result of {@link GatewayDynamicRouterFactory#initialize}: the {@link DynamicRouterState}
 * and the {@link HandlerRegistry} that each created router is wired with.
 *
 * @param state    the routing state for the installed config
 * @param registry the API-to-handler registry
 */
public record DynamicRouterInit(DynamicRouterState state, HandlerRegistry registry) {
}
