package io.confluent.gateway.configadapter.builder;

import io.confluent.gateway.config.route.StreamingDomainRef;
import io.confluent.gateway.configadapter.mapbuilder.ClusterDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Builds krx cluster entries from streaming domain bindings.
 *
 * <p>Each {@link StreamingDomainRef} in the bindings list produces one entry. Duplicate cluster names
 * are deduplicated — only the first occurrence is emitted.
 */
public class ClusterDefinitionBuilder {

    /** Generates the krx {@code tls} block for any binding cluster that carries an ssl configuration. */
    private final TlsConfigurationBuilder tlsBuilder = new TlsConfigurationBuilder();

    /**
     * Resolves each binding and returns its krx cluster entry, deduplicated by cluster name.
     */
    public List<Map<String, Object>> build(Map<String, Map<String, ClusterDefinition>> clusterMap,
                                           List<StreamingDomainRef> bindings)
    {
        // Output follows bindings order, and the first binding that resolves to a given cluster
        // name wins. Later bindings to that name are dropped even if their server or ssl differs.
        List<Map<String, Object>> defs = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (var binding : bindings) {
            // A null binding fails here with NullPointerException before resolution.
            ClusterDefinition cluster = ClusterDefinition.resolve(clusterMap, Objects.requireNonNull(binding));
            if (seen.add(cluster.name())) {
                defs.add(toKrxMap(cluster));
            }
        }

        return defs;
    }

    /** The krx cluster shape: {@code name}, {@code bootstrapServers}, optional {@code tls}. */
    private Map<String, Object> toKrxMap(ClusterDefinition cluster) {
        // Insertion order is kept so the emitted keys appear as name, bootstrapServers, tls.
        Map<String, Object> krxMap = new LinkedHashMap<>();
        krxMap.put("name", cluster.name());
        // Only host:port is passed on, because the scheme prefix is stripped by getHostPort.
        krxMap.put("bootstrapServers", cluster.server().getHostPort());

        if (cluster.server().ssl() != null) {
            krxMap.put("tls", tlsBuilder.build(cluster.server().ssl()));
        }

        return krxMap;
    }
}
