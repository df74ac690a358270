/*
 * Describes the Kafka cluster inside a streaming domain: its bootstrap servers and optional named
 * node-id ranges. withDefaults checks the server list and returns a copy whose name is qualified
 * by a namespace; StreamingDomain.withDefaults calls it with the trimmed domain name.
 */
package io.confluent.gateway.config.streamingdomain;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;

@Builder
public record KafkaCluster(
        @JsonProperty String name,
        @JsonProperty(required = true) @NonNull List<BootstrapServer> bootstrapServers,
        @JsonProperty List<NamedRange> nodeIdRanges) {

    /**
     * Nested Kafka cluster within a streaming domain.
     * Contains bootstrap server configuration and optional node ID ranges.
     */
    public KafkaCluster {
    }

    public static KafkaCluster withDefaults(KafkaCluster kafkaCluster, String namespace) {

        // An empty server list is rejected before the duplicate check.
        if (kafkaCluster.bootstrapServers().isEmpty()) {
            throw new GatewayConfigParseException("Bootstrap servers must not be null or empty" + kafkaCluster.name());
        }

        // Comparing the distinct id count with the list size finds repeats: ids a, b, a give 2
        // distinct against size 3, so the next check throws.
        var uniqueServerIdCount = kafkaCluster.bootstrapServers().stream()
                .map(BootstrapServer::id)
                .distinct()
                .count();

        if (uniqueServerIdCount != kafkaCluster.bootstrapServers().size()) {
            throw new GatewayConfigParseException("Bootstrap servers must have unique IDs, found duplicates in: " + kafkaCluster.bootstrapServers());
        }

        // A null name becomes the namespace alone, while name "east" in namespace "orders" becomes
        // "orders.east"; servers and ranges are carried over as they are.
        return KafkaCluster.builder()
                .name(kafkaCluster.name == null ? namespace : namespace + "." + kafkaCluster.name)
                .bootstrapServers(kafkaCluster.bootstrapServers())
                .nodeIdRanges(kafkaCluster.nodeIdRanges())
                .build();
    }

    @Override
    @NonNull
    public String toString() {
        return "KafkaCluster[name='" + name + "', bootstrapServers='" + bootstrapServers + "', nodeIdRanges="
                + nodeIdRanges + "]";
    }
}
