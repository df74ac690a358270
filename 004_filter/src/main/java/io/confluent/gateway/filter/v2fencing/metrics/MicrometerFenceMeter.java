/*
 * Counts fenced requests in a Micrometer registry, keyed by plane and topic tags, with blank tag
 * values falling back to a placeholder.
 */
package io.confluent.gateway.filter.v2fencing.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public class MicrometerFenceMeter implements FenceMeter {

  private static final String METRIC_NAME = "gateway.fencing.v2.requests";
  private static final String UNKNOWN = "UNKNOWN";

  private final MeterRegistry meterRegistry;

  /**
   * Uses Micrometer's global registry when no registry is given.
   */
  public MicrometerFenceMeter() {
    this(Metrics.globalRegistry);
  }

  @Override
  public void recordFenced(String plane, String topic) {
    // Repeated calls with equal tags reuse one counter.
    meterRegistry.counter(METRIC_NAME,
        "plane", sanitize(plane),
        "topic", sanitize(topic)
    ).increment();
  }

  private String sanitize(String value) {
    return StringUtils.isBlank(value) ? UNKNOWN : value;
  }
}
