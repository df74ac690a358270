package io.confluent.gateway.router.dynamic.routing;

import java.util.Optional;

/**
 * Resolves the <em>owning</em> route for a topic: the Kroxylicious route that owns the topic, or
 * empty when the topic has no mapping.
 */
public interface TopicRouteResolver {

    /**
     * Returns the Kroxylicious route owning the topic, or {@link Optional#empty()} when the topic
     * is unassigned.
     */
    Optional<String> ownerRoute(String topicName);
}
