package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.response.ApiMessageEnvelope;
import io.confluent.gateway.router.response.ResponseAggregator;
import io.confluent.gateway.router.response.ResponseCollection;
import io.kroxylicious.kafka.common.message.SaslHandshakeResponseData;
import io.kroxylicious.kafka.common.protocol.Errors;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Aggregates per-cluster {@code SaslHandshakeResponse} messages into a session-level result.
 *
 * <p>Intersection of {@code mechanisms} across all clusters: the mechanism advertised to the
 * client must be accepted by every cluster. Ordering follows the first leg's order (after
 * reduction via {@code retainAll}). The first non-zero {@code errorCode} across the legs is
 * reported in the result.
 */
public final class SaslHandshakeAggregator implements ResponseAggregator<SaslHandshakeResponseData> {

    @Override
    public SaslHandshakeResponseData aggregate(ResponseCollection<SaslHandshakeResponseData> responses,
                                               String sessionId) {
        Set<String> intersection = new LinkedHashSet<>();
        // The first leg seeds the set, because intersecting into the initially empty set would
        // always give an empty result.
        boolean firstLeg = true;
        short errorCode = Errors.NONE.code();
        for (ApiMessageEnvelope<SaslHandshakeResponseData> leg : responses.responses()) {
            SaslHandshakeResponseData response = leg.message();
            if (firstLeg) {
                // LinkedHashSet keeps the first leg's order: [PLAIN, SCRAM-SHA-256] and
                // [SCRAM-SHA-256, PLAIN] give [PLAIN, SCRAM-SHA-256].
                intersection.addAll(response.mechanisms());
                firstLeg = false;
            } else {
                intersection.retainAll(response.mechanisms());
            }
            // An error does not stop the loop, so mechanisms are still intersected across every
            // leg; only the first error code is kept.
            if (errorCode == Errors.NONE.code() && response.errorCode() != Errors.NONE.code()) {
                errorCode = response.errorCode();
            }
        }
        // With no legs the result has no mechanisms and error code 0.
        return new SaslHandshakeResponseData()
                .setErrorCode(errorCode)
                .setMechanisms(new ArrayList<>(intersection));
    }
}
