package io.confluent.gateway.filter.authswap.client;

/**
 * Interface for building synthetic responses for successful authentication
 */
@FunctionalInterface
public interface ResponseBuilder<T> {
    /**
     * Builds a synthetic response for successful authentication
     * @return The synthetic response object
     */
    T build();
}
