package io.confluent.gateway.filter.schemavalidation.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;

import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emits produce/fetch schema-validation metrics into a Micrometer {@link MeterRegistry}.
 *
 * <p>Two metrics, distinguished by name:
 * <ul>
 *   <li>{@code latency} (Timer) — tagged route/topic/mode/outcome/failure.origin.
 *   <li>{@code skipped} (Counter) — tagged route/topic/mode; count only, no latency.
 * </ul>
 *
 * <p><b>Fault tolerance:</b> each method catches {@link RuntimeException} from registry work and
 * logs a warning with the offending topic, so a metrics failure never fails the calling request.
 */
public class SchemaValidationMeter {

  /** success — a request that completed schema validation successfully. */
  public static final String OUTCOME_SUCCESS = "success";
  /** forwarded - a request that was forwarded on. */
  public static final String OUTCOME_FORWARDED = "forwarded";
  /** rejected - a request that was rejected by schema validation */
  public static final String OUTCOME_REJECTED = "rejected";

  static final String MODE_PRODUCE = "produce";
  static final String MODE_FETCH = "fetch";

  /** Value for the {@code failure.origin} tag on success requests (no failure). */
  public static final String FAILURE_ORIGIN_NONE = "none";

  private static final Logger LOGGER = LoggerFactory.getLogger(SchemaValidationMeter.class);

  /**
   * Shares the bridge's PREFIX namespace; a bridged plugin metric named latency or skipped gets
   * the same meter name.
   */
  static final String LATENCY = "gateway.governance.data.latency";
  static final String SKIPPED = "gateway.governance.data.skipped";

  static final String UNKNOWN = "UNKNOWN";

  private final String route;
  private final String mode;
  private final MeterRegistry meterRegistry;

  private SchemaValidationMeter(String route, String mode, MeterRegistry meterRegistry) {
    // Sanitized once here, so a null or blank route is tagged UNKNOWN on every meter.
    this.route = sanitize(route);
    this.mode = mode;
    this.meterRegistry = meterRegistry;
  }

  public static SchemaValidationMeter forProduce(String route) {
    return forProduce(route, Metrics.globalRegistry);
  }

  public static SchemaValidationMeter forProduce(String route, MeterRegistry registry) {
    return new SchemaValidationMeter(route, MODE_PRODUCE, registry);
  }

  public static SchemaValidationMeter forFetch(String route) {
    return forFetch(route, Metrics.globalRegistry);
  }

  public static SchemaValidationMeter forFetch(String route, MeterRegistry registry) {
    return new SchemaValidationMeter(route, MODE_FETCH, registry);
  }

  /**
   * Record the latency of a successfully validated request.
   *
   * @param topic the topic the request targeted
   * @param duration the duration to record
   */
  public void recordSuccessLatency(
      final String topic,
      final Duration duration
  ) {
    // Success always carries failure.origin none, so every latency series has the same five tag
    // keys.
    record(topic, OUTCOME_SUCCESS, FAILURE_ORIGIN_NONE, duration);
  }

  /**
   * Record the latency of a request that failed validation.
   *
   * @param topic the topic the request targeted
   * @param outcome the failure outcome, e.g. {@link #OUTCOME_FORWARDED} or {@link #OUTCOME_REJECTED}
   * @param failureOrigin the value of the {@code failure.origin} tag
   * @param duration the duration to record
   */
  public void recordFailureLatency(
      final String topic,
      final String outcome,
      final String failureOrigin,
      final Duration duration
  ) {
    // outcome and failureOrigin are tagged as given, without the blank-to-UNKNOWN substitution
    // used for route and topic.
    record(topic, outcome, failureOrigin, duration);
  }

  /**
   * Count a request for which schema validation was skipped.
   *
   * @param topic the topic
   */
  public void recordSkippedCount(final String topic) {
    // Looked up on every call; Micrometer returns the existing counter for the same name and tags,
    // so each distinct topic adds one series.
    try {
      meterRegistry.counter(
          SKIPPED,
          "route", route,
          "topic", sanitize(topic),
          "mode", mode
      ).increment();
    } catch (RuntimeException e) {
      logRecordingFailure(topic, e);
    }
  }

  // Swallow-and-warn on recording failures — see class javadoc
  private void record(
      final String topic,
      final String outcome,
      final String failureOrigin,
      final Duration duration
  ) {
    // A registry error, such as a conflicting meter definition, is caught here and only logged.
    try {
      meterRegistry.timer(
          LATENCY,
          "route", route,
          "topic", sanitize(topic),
          "mode", mode,
          "outcome", outcome,
          "failure.origin", failureOrigin
      ).record(duration);
    } catch (RuntimeException e) {
      logRecordingFailure(topic, e);
    }
  }

  /**
   * isBlank covers null, empty and whitespace-only input, so "  " becomes UNKNOWN.
   */
  private static String sanitize(String value) {
    return StringUtils.isBlank(value) ? UNKNOWN : value;
  }

  /**
   * Logs the topic as passed, not the sanitized value; the exception is the final argument, so
   * SLF4J logs its stack trace.
   */
  private static void logRecordingFailure(final String topic, final RuntimeException e) {
    LOGGER.warn(
        "Failed to record schema-validation metric for topic={}",
        topic,
        e
    );
  }
}
