package io.confluent.gateway.filter.schemavalidation;

import io.kroxylicious.kafka.common.protocol.Errors;

/**
 * Maps a {@link FailureOutcome} reject to the produce and fetch error codes.
 * {@link FailureOutcome#FORWARD} is never a reject, so it has no mapping and calling either method with
 * it throws {@link IllegalStateException}.
 */
final class GovernanceErrorCodeMapper {

    private static final String FORWARD_NOT_A_REJECT = "FORWARD is handled before reject mapping";

    private GovernanceErrorCodeMapper() {
    }

    /** Produce error code for a reject; maps each reject bucket to its produce error code. */
    static short forProduce(final FailureOutcome outcome) {
        // Retriable rejects map to REQUEST_TIMED_OUT, non-retriable ones to INVALID_RECORD, and
        // internal failures to UNKNOWN_SERVER_ERROR.
        return switch (outcome) {
            case REJECT_WITH_CLIENT_RETRIABLE_ERROR -> Errors.REQUEST_TIMED_OUT.code();
            case REJECT_WITH_CLIENT_NON_RETRIABLE_ERROR -> Errors.INVALID_RECORD.code();
            case REJECT_WITH_UNKNOWN_SERVER_ERROR -> Errors.UNKNOWN_SERVER_ERROR.code();
            // Callers must handle FORWARD (see isForward) before asking for a code.
            case FORWARD -> throw new IllegalStateException(FORWARD_NOT_A_REJECT);
        };
    }

    /**
     * Fetch error code for a reject. Every reject maps to the unknown-server-error response.
     */
    static short forFetch(final FailureOutcome outcome) {
        // On fetch, all three reject kinds collapse to one code, so the client cannot tell
        // retriable from permanent failures.
        return switch (outcome) {
            case REJECT_WITH_CLIENT_RETRIABLE_ERROR, REJECT_WITH_CLIENT_NON_RETRIABLE_ERROR,
                    REJECT_WITH_UNKNOWN_SERVER_ERROR -> Errors.UNKNOWN_SERVER_ERROR.code();
            // Same precondition as forProduce: FORWARD must be handled before mapping.
            case FORWARD -> throw new IllegalStateException(FORWARD_NOT_A_REJECT);
        };
    }
}
