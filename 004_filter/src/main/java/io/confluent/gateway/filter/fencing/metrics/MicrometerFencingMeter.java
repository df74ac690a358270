/*
 * Counts requests blocked by a fence in a Micrometer registry. It keeps one counter per distinct
 * route, api and scope tag set, and each counter also carries outcome=blocked. Blank tag values
 * become UNKNOWN before the lookup.
 */
package io.confluent.gateway.filter.fencing.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Micrometer-based implementation of FencingMeter that records blocked requests as labeled counters.
 *
 * <p>Metric: {@code gateway.route.fencing.requests}
 * <p>Tags: route, api, scope, outcome
 */
@AllArgsConstructor
public class MicrometerFencingMeter implements FencingMeter {

    private static final String METRIC_NAME = "gateway.route.fencing.requests";
    private static final String UNKNOWN = "UNKNOWN";
    private static final String OUTCOME_BLOCKED = "blocked";

    private final MeterRegistry meterRegistry;

    /**
     * With no registry given, counters go to Micrometer's global composite registry.
     */
    public MicrometerFencingMeter() {
        this(Metrics.globalRegistry);
    }

    @Override
    public void recordBlockedRequest(final String route, final String apiName, final String fenceScope) {
        // The registry returns the same counter for the same name and tags, so repeated calls
        // accumulate.
        meterRegistry.counter(
                METRIC_NAME,
                "route", sanitize(route),
                "api", sanitize(apiName),
                "scope", sanitize(fenceScope),
                "outcome", OUTCOME_BLOCKED
        ).increment();
    }


    /**
     * Null, empty and whitespace-only values all become UNKNOWN; for example, route "  " is tagged
     * route=UNKNOWN. Other values pass through untrimmed.
     */
    private String sanitize(final String value) {
        return StringUtils.isBlank(value) ? UNKNOWN : value;
    }
}
