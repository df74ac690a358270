package io.confluent.gateway.router.response;

import io.kroxylicious.kafka.common.protocol.ApiMessage;

/**
 * Strategy for reducing the collected upstream responses of a fan-out request to the single client
 * response.
 */
@FunctionalInterface
public interface ResponseAggregator<B extends ApiMessage> {

    /**
     * Reduces the upstream responses to the single message returned to the client.
     *
     * @param responses       the collected upstream responses
     * @param sessionId       the downstream session id
     * @return the client response message
     */
    B aggregate(ResponseCollection<B> responses, String sessionId);

    /**
     * Returns an aggregator that forwards the first collected response and discards the remainder.
     */
    static <B extends ApiMessage> ResponseAggregator<B> firstResponse() {
        // Arrival order decides which leg is forwarded. sessionId is ignored, and an empty
        // collection throws IllegalStateException.
        return (responses, sessionId) -> responses.first().message();
    }
}
