package io.confluent.gateway.filter.schemavalidation;

/**
 * Structured failure of the policy, carrying the {@link GovernanceFailure}, the topic, and the partition.
 * The message is taken from the cause, if any.
 */
class GovernanceException extends RuntimeException {

    private final GovernanceFailure failure;
    private final String topic;
    private final int partition;

    GovernanceException(final GovernanceFailure failure, final String topic, final int partition, final Throwable cause) {
        // The message is copied from the cause, and is null when there is no cause. The cause
        // itself is kept for the stack trace.
        super(cause == null ? null : cause.getMessage(), cause);
        this.failure = failure;
        this.topic = topic;
        this.partition = partition;
    }

    GovernanceFailure failure() {
        return failure;
    }

    String topic() {
        return topic;
    }

    int partition() {
        return partition;
    }
}
