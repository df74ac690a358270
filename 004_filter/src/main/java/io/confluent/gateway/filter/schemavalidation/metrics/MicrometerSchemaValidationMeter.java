/*
 * Counts schema validation requests in a Micrometer registry under one metric name, tagged by
 * route, topic, level and outcome. The success and failure methods differ only in the outcome tag,
 * and blank tag values become UNKNOWN.
 */
package io.confluent.gateway.filter.schemavalidation.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;

import org.apache.commons.lang3.StringUtils;

public class MicrometerSchemaValidationMeter {

    private static final String METRIC_NAME = "gateway.schema.validation.requests";
    private static final String UNKNOWN = "UNKNOWN";
    private static final String OUTCOME_SUCCESS = "success";
    private static final String OUTCOME_FAILURE = "failure";

    private final MeterRegistry meterRegistry;

    public MicrometerSchemaValidationMeter() {
        this(Metrics.globalRegistry);
    }

    public MicrometerSchemaValidationMeter(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    public void recordValidationSuccess(String route, String topic, String validationLevel) {
        // The registry returns the same counter for the same name and tags, so repeated calls add
        // up; for example, route "r1", topic "" and level "FULL" increment the counter tagged
        // topic=UNKNOWN.
        meterRegistry.counter(METRIC_NAME,
            "route", sanitize(route),
            "topic", sanitize(topic),
            "level", sanitize(validationLevel),
            "outcome", OUTCOME_SUCCESS
        ).increment();
    }

    public void recordValidationFailure(String route, String topic, String validationLevel) {
        meterRegistry.counter(METRIC_NAME,
            "route", sanitize(route),
            "topic", sanitize(topic),
            "level", sanitize(validationLevel),
            "outcome", OUTCOME_FAILURE
        ).increment();
    }

    /**
     * Null, empty or whitespace-only values map to UNKNOWN; any other value is kept as given,
     * without trimming.
     */
    private String sanitize(String value) {
        return StringUtils.isBlank(value) ? UNKNOWN : value;
    }

}
