package io.confluent.gateway.filter.schemavalidation;

/**
 * Description of a single record that the schema-validation policy could not handle, carrying both
 * dimensions of the classification:
 *
 * <ul>
 *   <li>{@link FailureOutcome outcome} -- what the filter does (forward / retriable / non-retriable / internal), and</li>
 *   <li>{@link FailureOrigin origin} -- which component produced the failure (network / schema registry / KMS /
 *       record-or-schema / internal).</li>
 * </ul>
 *
 * <p>The pairing is {@code (origin, outcome)}. Failures from different origins can map to one shared
 * outcome bucket: SR/network failures and KMS failures are both
 * {@link FailureOutcome#REJECT_WITH_CLIENT_RETRIABLE_ERROR} yet are distinct origins.
 *
 * <p>The common arms ({@link #network()}, {@link #kms()}, {@link #rule()}, {@link #internal()}) are
 * constant singletons. Only the SR failure carries a dynamic detail (the status).
 *
 * @param outcome client-visible decision (forward or which error class).
 * @param origin causal source of the failure.
 * @param originDetail dynamic attribution detail (e.g. the schema-registry status), or {@code null}.
 */
record GovernanceFailure(FailureOutcome outcome, FailureOrigin origin, String originDetail) {

    /**
     * Shared constant instances. Being records, they are still equal to any new instance with the
     * same three values.
     */
    private static final GovernanceFailure NETWORK = new GovernanceFailure(
            FailureOutcome.REJECT_WITH_CLIENT_RETRIABLE_ERROR, FailureOrigin.NETWORK, null);
    private static final GovernanceFailure KMS = new GovernanceFailure(
            FailureOutcome.REJECT_WITH_CLIENT_RETRIABLE_ERROR, FailureOrigin.KMS, null);
    private static final GovernanceFailure RULE = new GovernanceFailure(
            FailureOutcome.REJECT_WITH_CLIENT_NON_RETRIABLE_ERROR, FailureOrigin.RECORD_SCHEMA_RULE, null);
    private static final GovernanceFailure INTERNAL = new GovernanceFailure(
            FailureOutcome.REJECT_WITH_UNKNOWN_SERVER_ERROR, FailureOrigin.INTERNAL, null);

    /** Network (unreachable schema registry / cannot talk to it): retriable. */
    static GovernanceFailure network() {
        return NETWORK;
    }

    /** KMS failure: retriable. */
    static GovernanceFailure kms() {
        return KMS;
    }

    /** Schema registry responded non-OK: retriable; the status is kept as detail. */
    static GovernanceFailure schemaRegistry(final int status) {
        // A new instance is made per call because the status varies. A status of 503 gives the
        // detail "sr_status=503".
        return new GovernanceFailure(FailureOutcome.REJECT_WITH_CLIENT_RETRIABLE_ERROR, FailureOrigin.SCHEMA_REGISTRY,
                "sr_status=" + status);
    }

    /** A schema rule failed: non-retriable. */
    static GovernanceFailure rule() {
        return RULE;
    }

    /** Payload failed schema validation against its resolved schema, with the given outcome. */
    static GovernanceFailure schemaValidationFailure(final FailureOutcome outcome) {
        // The outcome comes from the caller, so a validation failure can be FORWARD or any kind of
        // reject.
        return new GovernanceFailure(outcome, FailureOrigin.RECORD_SCHEMA_VALIDATION, null);
    }

    /** Internal policy failure: unknown server error. */
    static GovernanceFailure internal() {
        return INTERNAL;
    }

    /** Attribution text: the origin, plus the detail if any. */
    String originText() {
        // For example, SCHEMA_REGISTRY with status 503 gives "SCHEMA_REGISTRY; sr_status=503",
        // while NETWORK gives just "NETWORK".
        return originDetail == null ? origin.name() : origin.name() + "; " + originDetail;
    }
}
