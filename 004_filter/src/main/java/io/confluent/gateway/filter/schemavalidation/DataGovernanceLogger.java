package io.confluent.gateway.filter.schemavalidation;

import io.confluent.gateway.common.schemavalidation.ActionOnFailure;
import io.confluent.gateway.filter.schemavalidation.config.SchemaValidationFilterConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.spi.LoggingEventBuilder;

/**
 * Structured logging for the data governance (schema-validation) policy, emitting records with one
 * consistent key vocabulary across the produce and fetch paths: once when the filter is initialized,
 * once per failing record as it is forwarded or rejected, on close, and on unexpected failure.
 *
 * <p>Every record carries the same keys ({@code route}, {@code policyType}, {@code requestType}), plus
 * event-specific keys such as {@code topic}, {@code partition} and {@code clientId}. Each instance is
 * bound to a {@link #forProduce(SchemaValidationFilterConfig) produce} or
 * {@link #forFetch(SchemaValidationFilterConfig) fetch} request type at construction.
 *
 * <p>The per-reject log level follows {@link FailureOutcome#isOperatorActionable}: operator-actionable
 * outcomes get {@code error}; the others get {@code warn}. Forwarded records are always logged at
 * {@code warn}.
 */
final class DataGovernanceLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataGovernanceLogger.class);

    // Fixed policy type value carried on every record so operators can scope queries to this policy.
    private static final String POLICY_TYPE_VALUE = "dataGovernance";

    // Structured key-value keys.
    private static final String ROUTE = "route";
    /**
     * These names are the structured field names on every record. Renaming one changes what
     * operators must query.
     */
    private static final String POLICY_TYPE = "policyType";
    private static final String REQUEST_TYPE = "requestType";
    private static final String TOPIC = "topic";
    private static final String PARTITION = "partition";
    private static final String CLIENT_ID = "clientId";
    private static final String OUTCOME = "outcome";
    private static final String ORIGIN = "origin";
    private static final String ERROR_CODE = "errorCode";
    private static final String ACTION_ON_FAILURE = "actionOnFailure";
    // Event-specific keys on the initialization event.
    private static final String KEY_VALIDATION_LEVEL = "keyValidationLevel";
    private static final String VALUE_VALIDATION_LEVEL = "valueValidationLevel";
    private static final String SCHEMA_REGISTRY_URLS = "schemaRegistryUrls";

    private final String route;
    private final String requestType;

    /**
     * Creating an instance emits the initialization record, so each instance logs it exactly once.
     */
    private DataGovernanceLogger(final SchemaValidationFilterConfig config, final String requestType) {
        this.route = config.route();
        this.requestType = requestType;
        // Must stay after the field assignments, because event() reads route and requestType.
        initialized(config);
    }

    static DataGovernanceLogger forProduce(final SchemaValidationFilterConfig config) {
        // Produce and Fetch are the only requestType values ever logged.
        return new DataGovernanceLogger(config, "Produce");
    }

    static DataGovernanceLogger forFetch(final SchemaValidationFilterConfig config) {
        return new DataGovernanceLogger(config, "Fetch");
    }

    /**
     * One-shot filter initialization summary showing which data governance policy is in effect on which
     * route. Emitted from the constructor so every instantiation logs it exactly once.
     */
    private void initialized(final SchemaValidationFilterConfig config) {
        // event() adds route, policyType and requestType before the initialization-specific keys.
        event(LOGGER.atInfo())
                .addKeyValue(SCHEMA_REGISTRY_URLS, config.schemaRegistryUrls())
                .addKeyValue(KEY_VALIDATION_LEVEL, config.keyValidationLevel())
                .addKeyValue(VALUE_VALIDATION_LEVEL, config.valueValidationLevel())
                .addKeyValue(ACTION_ON_FAILURE, config.actionOnFailure())
                .log("Initialized data governance filter");
    }

    /**
     * Marks that the filter's resources were released. Paired with the initialization event for the
     * instance lifecycle.
     */
    void close() {
        event(LOGGER.atInfo()).log("Closed data governance filter resources");
    }

    void closeFailed(final Throwable cause) {
        // Close failures are logged at warn with the cause and are not rethrown.
        event(LOGGER.atWarn()).setCause(cause).log("Error closing data governance filter resources");
    }

    /**
     * Unexpected failure on the request path, logged with the error code returned to the client.
     */
    void unexpected(
                    final String clientId,
                    final short errorCode,
                    final Throwable cause
    ) {
        // Always logged at error, with the client id and returned error code but no topic or
        // partition.
        event(LOGGER.atError())
                .addKeyValue(CLIENT_ID, clientId)
                .addKeyValue(ERROR_CODE, errorCode)
                .setCause(cause)
                .log("Unexpected failure processing request; returning error to client");
    }

    void forward(
                 final String topic,
                 final int partition,
                 final GovernanceFailure failure,
                 final Throwable cause
    ) {
        // Forwarded records are always logged at warn, whatever the outcome's actionability.
        forwardEvent(event(LOGGER.atWarn()), topic, partition, failure, cause);
    }

    void forwardWithClientId(
                             final String topic,
                             final int partition,
                             final String clientId,
                             final GovernanceFailure failure,
                             final Throwable cause
    ) {
        // Identical to forward, except that clientId is added ahead of the shared per-record keys.
        forwardEvent(event(LOGGER.atWarn()).addKeyValue(CLIENT_ID, clientId), topic, partition, failure, cause);
    }

    // Shared forward attribution: a forwarded record carries an actionOnFailure of LOG_AND_FORWARD,
    // so operators can find which specific records were forwarded and why.
    private void forwardEvent(
                              final LoggingEventBuilder event,
                              final String topic,
                              final int partition,
                              final GovernanceFailure failure,
                              final Throwable cause
    ) {
        // actionOnFailure is fixed to LOG_AND_FORWARD here rather than read from the config. No
        // errorCode is logged, because the client receives none.
        event.addKeyValue(TOPIC, topic)
                .addKeyValue(PARTITION, partition)
                .addKeyValue(OUTCOME, failure.outcome())
                .addKeyValue(ORIGIN, failure.originText())
                .addKeyValue(ACTION_ON_FAILURE, ActionOnFailure.LOG_AND_FORWARD)
                .setCause(cause)
                .log("Schema validation failed; forwarding record unchanged");
    }

    void reject(
                final String topic,
                final int partition,
                final GovernanceFailure failure,
                final short errorCode,
                final Throwable cause
    ) {
        // The level follows the outcome: a retriable or unknown-server-error reject logs at error,
        // and a non-retriable reject logs at warn.
        rejectEvent(event(atLevelFor(LOGGER, failure.outcome())), topic, partition, failure, errorCode, cause);
    }

    void rejectWithClientId(
                            final String topic,
                            final int partition,
                            final String clientId,
                            final GovernanceFailure failure,
                            final short errorCode,
                            final Throwable cause
    ) {
        // Identical to reject, except that clientId is added ahead of the shared per-record keys.
        rejectEvent(event(atLevelFor(LOGGER, failure.outcome())).addKeyValue(CLIENT_ID, clientId), topic, partition,
                failure, errorCode, cause);
    }

    // Shared reject attribution: the per-record detail (topic/partition/outcome/origin/errorCode).
    private void rejectEvent(
                             final LoggingEventBuilder event,
                             final String topic,
                             final int partition,
                             final GovernanceFailure failure,
                             final short errorCode,
                             final Throwable cause
    ) {
        // Reject records carry errorCode but no actionOnFailure key.
        event.addKeyValue(TOPIC, topic)
                .addKeyValue(PARTITION, partition)
                .addKeyValue(OUTCOME, failure.outcome())
                .addKeyValue(ORIGIN, failure.originText())
                .addKeyValue(ERROR_CODE, errorCode)
                .setCause(cause)
                .log("Schema validation failed; rejecting record");
    }

    /**
     * Every record is built through this method, so route, policyType and requestType are always
     * present.
     */
    private LoggingEventBuilder event(final LoggingEventBuilder builder) {
        return builder.addKeyValue(ROUTE, route)
                .addKeyValue(POLICY_TYPE, POLICY_TYPE_VALUE)
                .addKeyValue(REQUEST_TYPE, requestType);
    }

    /**
     * The per-record log level for a failure outcome: {@code error} when
     * {@link FailureOutcome#isOperatorActionable()} holds, {@code warn} otherwise.
     */
    static LoggingEventBuilder atLevelFor(final Logger logger, final FailureOutcome outcome) {
        // Static so the same level rule can be applied with any logger.
        return outcome.isOperatorActionable() ? logger.atError() : logger.atWarn();
    }
}
