package io.confluent.gateway.filter.schemavalidation.metrics;

import com.google.common.annotations.VisibleForTesting;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tag;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.KafkaMetric;
import org.apache.kafka.common.metrics.MetricsReporter;

/**
 * Forwards the Kafka metrics of the {@code plugins} group reported to this {@link MetricsReporter}
 * into a Micrometer {@link MeterRegistry}, as gauges named with the {@link #PREFIX} prefix.
 *
 * <p>State lives at the {@code MetricName} level (static, shared across instances), not on the
 * instance. For each {@code MetricName} a single Micrometer gauge forwards through an
 * {@link AtomicReference}. The first {@code metricChange} per name registers a gauge with the
 * latest KafkaMetric stored in the holder; later {@code metricChange} calls just swap the holder's
 * reference. {@code metricRemoval} removes the gauge only if the reference still points at the
 * KafkaMetric being removed.
 */
public class SchemaRuleMetricsBridge implements MetricsReporter {

  static final String PREFIX = "gateway.governance.data.";

  private static final String PLUGIN_GROUP = "plugins";
  /**
   * Static, so every bridge instance shares it: the gauge for a name is registered only in the
   * registry of the instance that first reported it, and later instances just swap its source.
   */
  private static final ConcurrentMap<MetricName, Bridged> HOLDERS = new ConcurrentHashMap<>();

  private final MeterRegistry registry;

  public SchemaRuleMetricsBridge() {
    this(Metrics.globalRegistry);
  }

  public SchemaRuleMetricsBridge(MeterRegistry registry) {
    this.registry = registry;
  }

  @Override
  public void init(List<KafkaMetric> metrics) {
    metrics.forEach(this::metricChange);
  }

  @Override
  public void metricChange(KafkaMetric metric) {
    // Only metrics of the plugin group are bridged.
    if (!PLUGIN_GROUP.equals(metric.metricName().group())) return;
    // compute runs atomically per key, so concurrent changes for one name register exactly one
    // gauge and the source is set before any other update for that name.
    HOLDERS.compute(metric.metricName(), (name, existing) -> {
      Bridged bridged = existing != null ? existing : registerGauge(name);
      bridged.source().set(metric);
      return bridged;
    });
  }

  /**
   * Registered at most once per {@link MetricName}. The closure dereferences the holder's
   * {@link AtomicReference} on every scrape so the gauge always reads from the
   * {@link KafkaMetric} that most recently touched the holder.
   */
  private Bridged registerGauge(MetricName name) {
    AtomicReference<KafkaMetric> source = new AtomicReference<>();
    // Strong reference, because Micrometer otherwise holds gauge state weakly and the holder could
    // be collected, leaving the gauge reading NaN.
    Gauge gauge = Gauge.builder(PREFIX + name.name(), source, s -> value(s.get()))
        .tags(tagsOf(name))
        .strongReference(true)
        .register(registry);
    return new Bridged(registry, gauge, source);
  }

  @Override
  public void metricRemoval(KafkaMetric metric) {
    HOLDERS.computeIfPresent(metric.metricName(), (name, bridged) -> {
      // Identity check, so a removal for a KafkaMetric already replaced by a newer one leaves the
      // gauge and its entry in place.
      if (bridged.source().get() != metric) return bridged;
      // Removes from the registry the gauge was registered in, which may belong to another
      // instance.
      bridged.registry().remove(bridged.gauge());
      return null;
    });
  }

  @Override
  public void close() {
  }

  @Override
  public void configure(Map<String, ?> configs) {
  }

  @VisibleForTesting
  static void resetForTesting() {
    // Only forgets the holders; gauges already registered stay in their registries.
    HOLDERS.clear();
  }

  /**
   * NaN for an unset source or a non-numeric value, such as a String metric value.
   */
  private static double value(KafkaMetric metric) {
    if (metric == null) return Double.NaN;
    Object value = metric.metricValue();
    return value instanceof Number number ? number.doubleValue() : Double.NaN;
  }

  private static List<Tag> tagsOf(MetricName name) {
    return name.tags().entrySet().stream()
        .map(e -> Tag.of(e.getKey(), e.getValue()))
        .collect(Collectors.toList());
  }

  private record Bridged(
      MeterRegistry registry,
      Gauge gauge,
      AtomicReference<KafkaMetric> source
  ) {
  }
}
