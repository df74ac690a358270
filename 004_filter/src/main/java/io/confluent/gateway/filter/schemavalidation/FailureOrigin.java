package io.confluent.gateway.filter.schemavalidation;

/**
 * Causal-origin dimension of a {@link GovernanceFailure}: which component produced the failure, so logs
 * attribute it to the schema registry, the KMS, the network, or the record/schema itself. Orthogonal to
 * the {@link FailureOutcome} decision; the pairing is {@code (origin, outcome)}.
 */
enum FailureOrigin {

    /** Could not connect to / talk to the schema registry. */
    NETWORK,

    /** Schema registry responded with a non-OK status (carried in {@link GovernanceFailure#originDetail()}). */
    SCHEMA_REGISTRY,

    /** The KMS operation failed. */
    KMS,

    /** Record payload failed schema validation against its resolved schema. */
    RECORD_SCHEMA_VALIDATION,

    /** A schema rule failed. */
    RECORD_SCHEMA_RULE,

    /** Internal policy failure. */
    INTERNAL
}
