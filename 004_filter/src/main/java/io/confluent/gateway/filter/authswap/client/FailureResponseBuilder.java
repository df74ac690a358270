package io.confluent.gateway.filter.authswap.client;

/**
 * Interface for building failure responses
 */
@FunctionalInterface
public interface FailureResponseBuilder<T> {
    /**
     * Builds a failure response with the given error message
     * @param errorMessage The error message to include
     * @return The failure response object
     */
    T build(String errorMessage);
}
