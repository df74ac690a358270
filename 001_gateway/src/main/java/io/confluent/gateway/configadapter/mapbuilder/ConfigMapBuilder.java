package io.confluent.gateway.configadapter.mapbuilder;

import io.confluent.gateway.config.Gateway;
import io.confluent.gateway.config.secretstore.SecretStore;
import io.confluent.gateway.config.streamingdomain.StreamingDomain;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Builds lookup maps from typed configuration objects.
 *
 * <p>This class creates map-based lookups for configuration entities,
 * enabling resolution of secret stores, streaming domains, and cluster definitions.
 */
public class ConfigMapBuilder {

  private ConfigMapBuilder() {}

  /**
   * Builds a map of secret stores by name for efficient lookups.
   *
   * @param gateway the gateway configuration
   * @return map of secret store name to SecretStore
   */
  public static Map<String, SecretStore> buildSecretStoreMap(Gateway gateway) {
    // Collectors.toMap throws IllegalStateException on two stores with the same name, so
    // duplicates fail here rather than one winning.
    return gateway.secretStores().stream()
        .collect(Collectors.toMap(SecretStore::name, Function.identity()));
  }

  /**
   * Builds a map of streaming domains by name for efficient lookups.
   *
   * @param gateway the gateway configuration
   * @return map of streaming domain name to StreamingDomain
   */
  public static Map<String, StreamingDomain> buildStreamingDomainMap(Gateway gateway) {
    return gateway.streamingDomains().stream()
        .collect(Collectors.toMap(StreamingDomain::name, Function.identity()));
  }

  /**
   * Builds a map of cluster definitions by streaming domain and bootstrap server ID.
   *
   * <p>Cluster names are generated as: {@code <sd-name>_<bootstrap-server-id>_<sd-index>}
   *
   * @param gateway the gateway configuration
   * @return nested map of streaming domain name -> bootstrap server ID -> cluster definition
   */
  public static Map<String, Map<String, ClusterDefinition>> buildClusterMap(Gateway gateway) {
    var clusterMap = new HashMap<String, Map<String, ClusterDefinition>>();

    var domains = gateway.streamingDomains();
    // The index is the domain's position in the list, so reordering domains changes every
    // generated cluster name.
    for (int sdIndex = 0; sdIndex < domains.size(); sdIndex++) {
      var domain = domains.get(sdIndex);
      var byServer = new HashMap<String, ClusterDefinition>();

      for (var server : domain.kafkaCluster().bootstrapServers()) {
        // Domain "east", server "b1" at index 0 gives "east_b1_0"; the index keeps names distinct
        // even if two domains share a name.
        var name = domain.name() + "_" + server.id() + "_" + sdIndex;
        // A repeated server id within one domain silently replaces the earlier entry.
        byServer.put(server.id(), new ClusterDefinition(name, server));
      }

      // A repeated domain name replaces the earlier domain's server map, so only the last one can
      // be resolved.
      clusterMap.put(domain.name(), byServer);
    }

    return clusterMap;
  }
}
