/*
 * Counts router events in Micrometer, with one counter name per event kind. Each counter is tagged
 * with the virtual cluster fixed at construction, plus per-call tags such as the API key name, a
 * reason or a route. Each method looks up the counter by name and tag pairs and increments it by
 * one. The registry hands back the same counter for a repeated name and tag set, so counts
 * accumulate across calls.
 */
package io.confluent.gateway.router.dynamic.metrics;

import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;

import java.util.Objects;

/**
 * Router metric helper whose counters are tagged with a {@code virtualCluster} label. Counters
 * resolve through a {@link MeterRegistry} so rate-style meters accumulate.
 */
public final class RouterMeter {

    private static final String REJECTIONS = "gateway.router.rejections";
    private static final String PRODUCER_ID_REWRITES = "gateway.router.producer.id.rewrites";
    private static final String FANOUT_LEG_FAILURES = "gateway.router.fanout.leg.failures";
    private static final String KEEP_ALIVE_PING_FAILURES = "gateway.router.keepalive.ping.failures";
    private static final String METADATA_TOPICS_DROPPED = "gateway.router.metadata.topics.dropped";
    private static final String METADATA_CALLS = "gateway.router.metadata.calls";
    /**
     * Tag key shared by every counter, paired with the constructor's cluster value.
     */
    private static final String VIRTUAL_CLUSTER = "virtualCluster";

    private final MeterRegistry registry;
    private final String virtualCluster;

    public RouterMeter(String virtualCluster) {
        // Counters then land in Micrometer's process-wide global registry.
        this(virtualCluster, Metrics.globalRegistry);
    }

    public RouterMeter(String virtualCluster, MeterRegistry registry) {
        this.virtualCluster = Objects.requireNonNull(virtualCluster, "virtualCluster");
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    public void rejected(ApiKeys apiKey, String reason) {
        // apiKey must be non-null because name() is called on it. Each distinct reason string
        // yields its own counter series.
        registry.counter(REJECTIONS, VIRTUAL_CLUSTER, virtualCluster,
                "apiKey", apiKey.name(), "reason", reason).increment();
    }

    public void producerIdRewritten() {
        registry.counter(PRODUCER_ID_REWRITES, VIRTUAL_CLUSTER, virtualCluster).increment();
    }

    public void fanoutLegFailed(ApiKeys apiKey) {
        registry.counter(FANOUT_LEG_FAILURES, VIRTUAL_CLUSTER, virtualCluster,
                "apiKey", apiKey.name()).increment();
    }

    /**
     * The route string becomes a tag value, so each route is counted separately.
     */
    public void keepAlivePingFailed(String krxRoute) {
        registry.counter(KEEP_ALIVE_PING_FAILURES, VIRTUAL_CLUSTER, virtualCluster,
                "krxRoute", krxRoute).increment();
    }

    public void metadataTopicDropped(String reason) {
        registry.counter(METADATA_TOPICS_DROPPED, VIRTUAL_CLUSTER, virtualCluster,
                "reason", reason).increment();
    }

    public void metadataUnionCompleted() {
        // Increments the metadata-calls counter, which has no tag beyond the cluster.
        registry.counter(METADATA_CALLS, VIRTUAL_CLUSTER, virtualCluster).increment();
    }
}
