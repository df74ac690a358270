/*
 * Merges the CreateTopics replies from several routes into one reply: every route's topic results
 * are copied into a single collection, and the throttle is the largest any route reported.
 */
package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.response.ApiMessageEnvelope;
import io.confluent.gateway.router.response.ResponseAggregator;
import io.confluent.gateway.router.response.ResponseCollection;
import io.kroxylicious.kafka.common.message.CreateTopicsResponseData;

/** Unions per-route {@link CreateTopicsResponseData} topic results and keeps the largest throttle. */
final class CreateTopicsAggregator implements ResponseAggregator<CreateTopicsResponseData> {

    @Override
    public CreateTopicsResponseData aggregate(ResponseCollection<CreateTopicsResponseData> responses, String sessionId) {
        CreateTopicsResponseData.CreatableTopicResultCollection merged =
                new CreateTopicsResponseData.CreatableTopicResultCollection();
        // Starts at 0, so an empty collection of legs yields throttle 0 and no topics; keeping the
        // maximum makes the client wait as long as the most throttled route asks.
        int throttleTimeMs = 0;
        for (ApiMessageEnvelope<CreateTopicsResponseData> leg : responses.responses()) {
            throttleTimeMs = Math.max(throttleTimeMs, leg.message().throttleTimeMs());
            // Each result is duplicated, so the merged collection holds its own elements rather
            // than the leg responses' elements.
            leg.message().topics().forEach(result -> merged.add(result.duplicate()));
        }
        return new CreateTopicsResponseData()
                .setTopics(merged)
                .setThrottleTimeMs(throttleTimeMs);
    }
}
