package io.confluent.gateway.filter.schemavalidation;

/**
 * Decision dimension of a {@link GovernanceFailure}: what the filter does with the record. Orthogonal to
 * the {@link FailureOrigin causal source}; the pairing is {@code (origin, outcome)} so a single outcome
 * value can come from several origins while {@link #isOperatorActionable operator actionability} stays a
 * function of the outcome alone.
 */
public enum FailureOutcome {

    /** {@code LOG_AND_FORWARD}: forward the record unchanged. */
    FORWARD,

    /** Reject; the client should retry (transient infrastructure, e.g. network or schema-registry). */
    REJECT_WITH_CLIENT_RETRIABLE_ERROR,

    /** Reject; the record is permanently invalid (retrying won't help). */
    REJECT_WITH_CLIENT_NON_RETRIABLE_ERROR,

    /** Reject with an unknown-server-error response. */
    REJECT_WITH_UNKNOWN_SERVER_ERROR;

    /**
     * Whether this outcome indicates an operator-actionable condition (logged at error) rather than an
     * ordinary client-correctable reject (logged at warn). Client-retriable and internal-server failures
     * are operator-actionable; the rest are not.
     */
    public boolean isOperatorActionable() {
        // No default branch: adding a constant fails compilation until it is classified here. That
        // keeps the log-level choice in atLevelFor exhaustive.
        return switch (this) {
            case FORWARD, REJECT_WITH_CLIENT_NON_RETRIABLE_ERROR -> false;
            // These outcomes point to infrastructure or internal faults rather than a bad record.
            case REJECT_WITH_CLIENT_RETRIABLE_ERROR, REJECT_WITH_UNKNOWN_SERVER_ERROR -> true;
        };
    }

    /** True only for {@link #FORWARD}; records for which the policy let the record through unchanged. */
    public boolean isForward() {
        // Also exhaustive with no default, so a new constant must be classified here too.
        return switch (this) {
            case FORWARD -> true;
            case REJECT_WITH_CLIENT_RETRIABLE_ERROR, REJECT_WITH_CLIENT_NON_RETRIABLE_ERROR,
                    REJECT_WITH_UNKNOWN_SERVER_ERROR -> false;
        };
    }
}
