package io.confluent.gateway.filter.authswap.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Micrometer implementation of {@link AuthSwapMeter}.
 * <p>
 * Delegates to Micrometer's {@link MeterRegistry} for metrics publishing.
 * Can be integrated with Prometheus, Datadog, CloudWatch, and other backends.
 * <p>
 * Lazy Registration: meters are registered on the registry only when a counter is first
 * incremented or a timer first stopped for a given set of tags.
 * <p>
 * All metrics use the {@value AuthSwapMeter#AUTH_METRICS_PREFIX} prefix.
 */
public class MicrometerAuthSwapMeter implements AuthSwapMeter {
    private static final Logger LOGGER = LoggerFactory.getLogger(MicrometerAuthSwapMeter.class);

    private final MeterRegistry registry;

    // Counter builders (for dynamic tag registration). Micrometer builders keep the tags they are
    // given, so each call takes a fresh builder and no call sees another call's tags.
    private final Supplier<Counter.Builder> clientAuthCounterBuilder;
    private final Supplier<Counter.Builder> clusterAuthCounterBuilder;
    private final Supplier<Counter.Builder> anonymousClientCounterBuilder;

    // Timer builders (for dynamic metric name and tag registration)
    // Maps metric name -> a fresh Timer.Builder per call
    private final Map<String, Supplier<Timer.Builder>> timerBuilders;

    /**
     * Creates a new meter using the global composite registry.
     * All backends added to the global registry will receive the metrics.
     */
    public MicrometerAuthSwapMeter() {
        // Metrics.globalRegistry is Micrometer's composite registry. Until child registries are
        // added to it, meters recorded here reach no backend.
        this(Metrics.globalRegistry);
    }

    /**
     * Creates a new meter with a custom registry.
     * <p>
     * Suppliers of the counter builders are stored (no backend entries yet).
     * A counter is registered when it is first incremented with tags.
     * 
     * @param registry The Micrometer registry to publish metrics to
     */
    public MicrometerAuthSwapMeter(MeterRegistry registry) {
        // The builders made below hold only a name, description and percentiles. No meter exists
        // in the registry until the first increment or stop.
        this.registry = registry;

        // Create counter builders (no backend entries until increment)
        this.clientAuthCounterBuilder = () -> Counter.builder(CLIENT_AUTH_METRIC_NAME)
                .description("Total client authentication");

        this.clusterAuthCounterBuilder = () -> Counter.builder(CLUSTER_AUTH_METRIC_NAME)
                .description("Total cluster authentication");

        this.anonymousClientCounterBuilder = () -> Counter.builder(ANONYMOUS_CLIENT_METRIC_NAME)
                .description("Total anonymous client connections");

        // Create timer builders (no backend entries until record)
        this.timerBuilders = new HashMap<>();
        // Only these two names are accepted by stopTimer; any other name is logged and not
        // recorded. Each timer publishes p50, p75, p95 and p99.
        timerBuilders.put(AUTH_LATENCY_METRIC_NAME,
                () -> Timer.builder(AUTH_LATENCY_METRIC_NAME)
                        .description("End-to-end AuthSwap authentication latency")
                        .publishPercentiles(0.5, 0.75, 0.95, 0.99));
        timerBuilders.put(SECRET_STORE_LATENCY_METRIC_NAME,
                () -> Timer.builder(SECRET_STORE_LATENCY_METRIC_NAME)
                        .description("Secret store credential exchange latency")
                        .publishPercentiles(0.5, 0.75, 0.95, 0.99));
    }

    // =========================================================================
    // Authentication Metrics Recording Implementation
    // =========================================================================

    @Override
    public void incrementClientAuth(OperationOutcome outcome, String route) {
        // Any outcome other than SUCCESS, including null, is tagged as failure.
        String resultValue = (outcome == OperationOutcome.SUCCESS) ? SUCCESS_TAG_VALUE : FAILURE_TAG_VALUE;
        // Micrometer's register returns the existing counter when the name and tags match. Each
        // result/route pair is therefore one cumulative series, e.g. result=success, route=r1.
        Counter counter = clientAuthCounterBuilder.get()
                .tag(AuthSwapMeter.RESULT_TAG_KEY, resultValue)
                .tag(ROUTE_TAG_KEY, route)
                .register(registry);
        counter.increment();
    }

    @Override
    public void incrementClusterAuth(OperationOutcome outcome, String route) {
        // Same mapping as client auth: anything but SUCCESS counts as failure.
        String resultValue = (outcome == OperationOutcome.SUCCESS) ? SUCCESS_TAG_VALUE : FAILURE_TAG_VALUE;
        Counter counter = clusterAuthCounterBuilder.get()
                .tag(AuthSwapMeter.RESULT_TAG_KEY, resultValue)
                .tag(ROUTE_TAG_KEY, route)
                .register(registry);
        counter.increment();
    }

    @Override
    public void incrementAnonymousClient(String route) {
        // This counter carries only the route tag; anonymous clients have no result tag.
        Counter counter = anonymousClientCounterBuilder.get()
                .tag(ROUTE_TAG_KEY, route)
                .register(registry);
        counter.increment();
    }

    // =========================================================================
    // Timer Operations Implementation
    // =========================================================================

    @Override
    public Timer.Sample startTimer() {
        // The sample reads the registry clock now; the duration is fixed only when the sample is
        // stopped.
        return Timer.start(registry);
    }

    @Override
    public Duration stopTimer(Timer.Sample sample, String metricName, Map<String, String> tags) {
        // A null sample records nothing and returns zero, and so does an unknown metric name.
        if (sample != null) {
            Supplier<Timer.Builder> timerBuilder = timerBuilders.get(metricName);
            if (timerBuilder == null) {
                LOGGER.warn("Unknown metric name '{}' - no timer will be recorded. Known metrics: {}", 
                        metricName, timerBuilders.keySet());
                return Duration.ZERO;
            }
            
            // Register timer with dynamic tags (lazily registered in backend)
            Timer timer = timerBuilder.get()
                    .tags(tags.entrySet().stream()
                            .flatMap(e -> Stream.of(e.getKey(), e.getValue()))
                            .toArray(String[]::new))
                    .register(registry);
            
            // The tags were flattened into alternating keys and values, in map iteration order.
            // For example, {type=x, route=r1} becomes [type, x, route, r1]. stop records into that
            // timer and returns the elapsed nanoseconds.
            long durationNanos = sample.stop(timer);
            return Duration.ofNanos(durationNanos);
        }
        return Duration.ZERO;
    }

}
