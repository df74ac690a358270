package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.response.ApiMessageEnvelope;
import io.confluent.gateway.router.response.ResponseAggregator;
import io.confluent.gateway.router.response.ResponseCollection;
import io.kroxylicious.kafka.common.message.SaslAuthenticateResponseData;
import io.kroxylicious.kafka.common.protocol.Errors;

/**
 * Aggregates per-cluster {@code SaslAuthenticateResponse} messages into a session-level
 * authentication result.
 *
 * <p>{@code authBytes} is taken from the first leg.
 *
 * <p>{@code sessionLifetimeMs} is the <b>minimum</b> positive lifetime across all legs (tightest
 * expiry wins); 0 means no expiry.
 *
 * <p>The first non-zero {@code errorCode} is returned immediately as the session result so the
 * client receives a proper authentication failure.
 */
public final class SaslAuthenticateAggregator implements ResponseAggregator<SaslAuthenticateResponseData> {

    /**
     * Wire sentinel for an infinite session lifetime.
     * A leg reporting this value is treated as "no expiry declared".
     */
    private static final long INFINITE_LIFETIME_MS = 0L;

    private static boolean isInfinite(long lifetimeMs) {
        return lifetimeMs == INFINITE_LIFETIME_MS;
    }

    @Override
    public SaslAuthenticateResponseData aggregate(ResponseCollection<SaslAuthenticateResponseData> responses, String sessionId) {
        // Running minimum; starts as the infinite sentinel.
        long minLifetimeMs = INFINITE_LIFETIME_MS;
        for (ApiMessageEnvelope<SaslAuthenticateResponseData> leg : responses.responses()) {
            SaslAuthenticateResponseData response = leg.message();
            // The first failing leg ends the loop; later legs are not read and no authBytes or
            // lifetime is returned.
            if (response.errorCode() != Errors.NONE.code()) {
                return new SaslAuthenticateResponseData()
                        .setErrorCode(response.errorCode())
                        .setErrorMessage(response.errorMessage());
            }
            long lifetimeMs = response.sessionLifetimeMs();
            // Zero and negative lifetimes never lower the minimum. Legs 3600000, 0 and 600000 give
            // 600000; legs that are all 0 give 0.
            if (lifetimeMs > 0L && (isInfinite(minLifetimeMs) || lifetimeMs < minLifetimeMs)) {
                minLifetimeMs = lifetimeMs;
            }
        }
        // authBytes come from the first leg only; those of the other legs are discarded.
        return new SaslAuthenticateResponseData()
                .setErrorCode(Errors.NONE.code())
                .setAuthBytes(responses.first().message().authBytes())
                .setSessionLifetimeMs(minLifetimeMs);
    }
}
