/*
 * Merges the DeleteTopics replies from several routes into one reply: every route's per-topic
 * results, held under responses, are copied into a single collection, and the throttle is the
 * largest reported.
 */
package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.response.ApiMessageEnvelope;
import io.confluent.gateway.router.response.ResponseAggregator;
import io.confluent.gateway.router.response.ResponseCollection;
import io.kroxylicious.kafka.common.message.DeleteTopicsResponseData;

/** Unions per-route {@link DeleteTopicsResponseData} topic results and keeps the largest throttle. */
final class DeleteTopicsAggregator implements ResponseAggregator<DeleteTopicsResponseData> {

    @Override
    public DeleteTopicsResponseData aggregate(ResponseCollection<DeleteTopicsResponseData> responses, String sessionId) {
        DeleteTopicsResponseData.DeletableTopicResultCollection merged =
                new DeleteTopicsResponseData.DeletableTopicResultCollection();
        // Starts at 0, so with no legs the reply has throttle 0 and no results; otherwise the
        // largest throttle wins.
        int throttleTimeMs = 0;
        for (ApiMessageEnvelope<DeleteTopicsResponseData> leg : responses.responses()) {
            throttleTimeMs = Math.max(throttleTimeMs, leg.message().throttleTimeMs());
            // Results are duplicated, so the merged collection holds its own elements rather than
            // the leg responses' elements.
            leg.message().responses().forEach(result -> merged.add(result.duplicate()));
        }
        return new DeleteTopicsResponseData()
                .setResponses(merged)
                .setThrottleTimeMs(throttleTimeMs);
    }
}
