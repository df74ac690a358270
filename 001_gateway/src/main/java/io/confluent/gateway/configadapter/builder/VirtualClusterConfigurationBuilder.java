/*
 * Converts each Route into a Kroxylicious virtual cluster map with these entries: a name; a
 * target, which is either a named router for dynamic routes or a bootstrap address with optional
 * TLS for static ones; a single gateway describing broker identification and listener TLS; the
 * route's filter names; and the logging flags. The three maps supplied at construction are only
 * read. Unresolvable bootstrap servers and port-based identification without a single streaming
 * domain or without node ID ranges both surface as GatewayConfigParseException.
 */
package io.confluent.gateway.configadapter.builder;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.config.route.Route;
import io.confluent.gateway.config.route.StreamingDomainRef;
import io.confluent.gateway.config.streamingdomain.BootstrapServer;
import io.confluent.gateway.config.streamingdomain.StreamingDomain;
import io.confluent.gateway.configadapter.mapbuilder.ClusterDefinition;
import io.confluent.gateway.configadapter.util.ConfigUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds virtual cluster configurations for Kroxylicious gateway.
 */
public class VirtualClusterConfigurationBuilder {
  private final TlsConfigurationBuilder tlsBuilder;
  /**
   * Keyed by streaming domain name; each domain carries the Kafka cluster whose node ID ranges
   * drive port-based identification.
   */
  private final Map<String, StreamingDomain> streamingDomainMap;
  /**
   * Keyed by streaming domain name, then by bootstrap server ID; each value wraps the
   * BootstrapServer that a static route targets.
   */
  private final Map<String, Map<String, ClusterDefinition>> clusterMap;
  /**
   * Keyed by route name; each value is the list of filter names attached to that route's virtual
   * cluster.
   */
  private final Map<String, List<String>> routeFiltersMap;

  public VirtualClusterConfigurationBuilder(
      Map<String, StreamingDomain> streamingDomainMap,
      Map<String, Map<String, ClusterDefinition>> clusterMap,
      Map<String, List<String>> routeFiltersMap) {
    this.tlsBuilder = new TlsConfigurationBuilder();
    this.streamingDomainMap = streamingDomainMap;
    this.clusterMap = clusterMap;
    this.routeFiltersMap = routeFiltersMap;
  }

  /**
   * Builds a virtual cluster configuration from a route.
   *
   * @param route the route
   * @return Map representing the virtual cluster configuration
   */
  public Map<String, Object> buildVirtualClusterConfiguration(Route route) {
    Map<String, Object> virtualCluster = new LinkedHashMap<>();
    virtualCluster.put("name", route.name());

    if (route.isDynamic()) {
      // Dynamic routes name a router derived from the route name instead of a fixed cluster.
      // Map.of makes this entry immutable.
      virtualCluster.put("target", Map.of(
          "router", ConfigUtil.routerName(route.name())));
    } else {
      // A static route resolves its single streaming domain reference here and throws if the
      // bootstrap server cannot be found.
      virtualCluster.put("targetCluster", buildTargetClusterConfiguration(route.streamingDomain()));
    }

    // Each virtual cluster exposes exactly one gateway listener, wrapped in a one-element
    // immutable list.
    virtualCluster.put("gateways", List.of(buildVirtualGatewayConfiguration(route)));
    
    // Add route-specific filters if they exist
    if (routeFiltersMap.containsKey(route.name())) {
      virtualCluster.put("filters", routeFiltersMap.get(route.name()));
    }

    virtualCluster.put("logNetwork", route.logNetwork());
    virtualCluster.put("logFrames", route.logFrames());

    return virtualCluster;
  }

  /**
   * Builds virtual gateway configuration.
   */
  private Map<String, Object> buildVirtualGatewayConfiguration(Route route) {
    Map<String, Object> virtualGateway = new LinkedHashMap<>();
    // The gateway name is the route name plus a suffix, e.g. route "orders" yields gateway
    // "orders-route".
    virtualGateway.put("name", route.name() + "-route");

    // Configure broker identification strategy
    configureBrokerIdentificationStrategy(route, virtualGateway);

    // Configure TLS if present
    configureTlsIfPresent(route, virtualGateway);

    return virtualGateway;
  }

  /**
   * Configures the broker identification strategy (SNI or port-based).
   */
  private void configureBrokerIdentificationStrategy(Route route, Map<String, Object> virtualGateway) {
    Map<String, Object> strategyConfig = new LinkedHashMap<>();
    strategyConfig.put("bootstrapAddress", route.endpoint());
    // A null or empty pattern omits advertisedBrokerAddressPattern, leaving only the bootstrap
    // address.
    if (!StringUtils.isEmpty(route.brokerIdentificationStrategy().pattern())) {
      strategyConfig.put("advertisedBrokerAddressPattern",
          route.brokerIdentificationStrategy().pattern());
    }

    // The same strategyConfig map goes under exactly one of the two keys; only the port branch
    // adds node ID ranges.
    if (route.brokerIdentificationStrategy().isHostStrategy()) {
      // SNI strategy
      virtualGateway.put("sniHostIdentifiesNode", strategyConfig);
    } else {
      // Port strategy - add node ID ranges from Kafka cluster
      configureNodeIdRanges(route, strategyConfig);
      virtualGateway.put("portIdentifiesNode", strategyConfig);
    }
  }

  /**
   * Configures node ID ranges for port-based broker identification.
   */
  private void configureNodeIdRanges(Route route, Map<String, Object> strategyConfig) {
    // Dynamic routes have no single streaming domain, so they reach this check and are rejected
    // when they use the port strategy.
    var streamingDomainRef = route.streamingDomain();
    if (streamingDomainRef == null) {
      throw new GatewayConfigParseException(
          "Port identification strategy requires a single streaming domain; dynamic route "
              + route.name() + " must use the host (SNI) strategy");
    }
    var cluster = streamingDomainMap.get(streamingDomainRef.name()).kafkaCluster();

    if (cluster.nodeIdRanges() != null) {
      List<Map<String, Object>> nodeRanges = new ArrayList<>();
      // Each range becomes an ordered map in its original order; e.g. a range "brokers" from 0 to
      // 2 becomes {name: brokers, start: 0, end: 2}.
      cluster.nodeIdRanges().forEach(range -> {
        Map<String, Object> nodeRange = new LinkedHashMap<>();
        nodeRange.put("name", range.name());
        nodeRange.put("start", range.start());
        nodeRange.put("end", range.end());
        nodeRanges.add(nodeRange);
      });
      strategyConfig.put("nodeIdRanges", nodeRanges);
    } else {
      throw new GatewayConfigParseException(
          "Kafka cluster " + cluster.name() + " does not have nodeIdRanges defined, " +
              "but port strategy is used for route " + route.name()
      );
    }
  }

  /**
   * Configures TLS settings if present in the route.
   */
  private void configureTlsIfPresent(Route route, Map<String, Object> virtualGateway) {
    // TLS is added only when both the security block and its ssl settings are present; otherwise
    // the listener is plain.
    if (route.security() != null && route.security().ssl() != null) {
      virtualGateway.put("tls", tlsBuilder.build(route.security().ssl()));
    }
  }

  private Map<String, Object> buildTargetClusterConfiguration(StreamingDomainRef streamingDomainRef) {
    Map<String, Object> targetCluster = new LinkedHashMap<>();
    var server = getBootstrapServer(streamingDomainRef);
    // The target cluster's bootstrapServers value is the server's host:port string, and upstream
    // TLS is added only when that server defines ssl.
    targetCluster.put("bootstrapServers", server.getHostPort());
    if (server.ssl() != null) {
      targetCluster.put("tls", tlsBuilder.build(server.ssl()));
    }
    return targetCluster;
  }

  private BootstrapServer getBootstrapServer(StreamingDomainRef streamingDomainRef) {
    var serverMap = clusterMap.get(streamingDomainRef.name());
    // Resolution needs both the streaming domain entry and the bootstrap server ID within it;
    // failing either check, the exception names both values.
    if (serverMap != null && serverMap.containsKey(streamingDomainRef.bootstrapServerId())) {
      return serverMap.get(streamingDomainRef.bootstrapServerId()).server();
    }
    throw new GatewayConfigParseException(
        "Unable to resolve bootstrap server ID: " + streamingDomainRef.bootstrapServerId()
            + " in streaming domain: " + streamingDomainRef.name()
    );
  }
}
