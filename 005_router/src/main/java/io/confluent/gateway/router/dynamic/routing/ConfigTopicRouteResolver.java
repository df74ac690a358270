package io.confluent.gateway.router.dynamic.routing;

import io.confluent.gateway.router.dynamic.DynamicRouterState;

import java.util.Optional;

/**
 * Topic resolver backed by the {@link DynamicRouterState}; the lookup is a direct read.
 */
public final class ConfigTopicRouteResolver implements TopicRouteResolver {

    private final DynamicRouterState state;

    public ConfigTopicRouteResolver(DynamicRouterState state) {
        this.state = state;
    }

    @Override
    public Optional<String> ownerRoute(String topic) {
        // Delegates on every call, so the answer is whatever the state holds at call time.
        return state.ownerRoute(topic);
    }
}
