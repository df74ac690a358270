package io.confluent.gateway.configadapter.mapbuilder;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.config.route.StreamingDomainRef;
import io.confluent.gateway.config.streamingdomain.BootstrapServer;

import java.util.Map;

/**
 * Pairs a generated cluster name with the bootstrap server it was built from; see
 * ConfigMapBuilder.buildClusterMap.
 */
public record ClusterDefinition(String name, BootstrapServer server) {

  /**
   * Resolves a cluster definition from a cluster map given a streaming domain reference.
   *
   * @param clusterMap the map of cluster definitions
   * @param ref        the streaming domain reference to resolve
   * @return the resolved cluster definition
   */
  public static ClusterDefinition resolve(Map<String, Map<String, ClusterDefinition>> clusterMap, StreamingDomainRef ref) {
    // Either an unknown streaming domain name or an unknown bootstrap server id ends in the same
    // parse exception.
    Map<String, ClusterDefinition> byServer = clusterMap.get(ref.name());
    if (byServer != null && byServer.containsKey(ref.bootstrapServerId())) {
      return byServer.get(ref.bootstrapServerId());
    }
    throw new GatewayConfigParseException("unable to resolve bootstrap server id '"
        + ref.bootstrapServerId() + "' in streaming domain '" + ref.name() + "'");
  }
}
