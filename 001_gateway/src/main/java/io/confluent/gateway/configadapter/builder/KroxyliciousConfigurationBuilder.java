/*
 * Turns a Gateway into an insertion-ordered map of Kroxylicious configuration sections. The
 * constructor derives the shared state once: the secret-store, cluster and streaming-domain
 * lookups, the filter definitions, and the per-route filter maps. It passes the route filter lists
 * and the same clusterMap instance to the virtual cluster builder. build then writes the sections
 * in a fixed order. Precomputed state comes from the constructor's gateway, while build reads
 * routes, admin and advanced settings from its own argument, so the sections agree only when both
 * receive the same Gateway.
 */
package io.confluent.gateway.configadapter.builder;

import io.confluent.gateway.config.Gateway;
import io.confluent.gateway.config.route.Route;
import io.confluent.gateway.configadapter.constants.ConfigurationConstants;
import io.confluent.gateway.configadapter.mapbuilder.ClusterDefinition;
import io.confluent.gateway.configadapter.mapbuilder.ConfigMapBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Main builder class for creating complete Kroxylicious configuration from a Gateway object.
 * Orchestrates the building of all configuration sections by delegating to specialized builders.
 */
@Slf4j
public class KroxyliciousConfigurationBuilder {
  private final ManagementConfigurationBuilder managementBuilder;
  private final VirtualClusterConfigurationBuilder virtualClusterBuilder;
  private final ClusterDefinitionBuilder clusterDefinitionBuilder;
  private final Map<String, Map<String, ClusterDefinition>> clusterMap;
  private final List<Map<String, Object>> filterDefinitions;
  private final Map<String, Map<String, String>> routeClusterFiltersMap;

  public KroxyliciousConfigurationBuilder(Gateway gateway) {
    var secretStoreMap = ConfigMapBuilder.buildSecretStoreMap(gateway);
    this.clusterMap = ConfigMapBuilder.buildClusterMap(gateway);

    // Initialize specialized builders
    this.managementBuilder = new ManagementConfigurationBuilder();
    var filterBuilder = new FilterDefinitionBuilder(secretStoreMap);
    this.filterDefinitions = filterBuilder.build(gateway);
    var routeFiltersMap = filterBuilder.getRouteFiltersMap();
    this.routeClusterFiltersMap = filterBuilder.getRouteClusterFiltersMap();
    var streamingDomainMap = ConfigMapBuilder.buildStreamingDomainMap(gateway);
    // The virtual cluster builder keeps references to these maps, so it resolves bootstrap servers
    // from the very clusterMap this class uses for cluster and router definitions.
    this.virtualClusterBuilder = new VirtualClusterConfigurationBuilder(
        streamingDomainMap, clusterMap, routeFiltersMap);
    this.clusterDefinitionBuilder = new ClusterDefinitionBuilder();

    log.debug("KroxyliciousConfigurationBuilder initialized with {} secret stores, {} streaming domains, "
            + "{} routes, {} filter definitions",
        secretStoreMap.size(), streamingDomainMap.size(), 
        gateway.routes().size(), filterDefinitions.size());
  }

  /**
   * Builds the complete Kroxylicious configuration as a Map.
   *
   * @param gateway the gateway configuration
   * @return Map representing the Kroxylicious configuration
   */
  public Map<String, Object> build(Gateway gateway) {
    log.debug("Building Kroxylicious configuration");

    // LinkedHashMap keeps keys in the order the add methods run: filter definitions and default
    // filters, then cluster and router definitions, virtual clusters, management, micrometer and
    // io_uring.
    Map<String, Object> configuration = new LinkedHashMap<>();

    addFilterConfiguration(configuration);
    addRouterAndClusterDefinitions(configuration, gateway);
    addVirtualClusterConfiguration(configuration, gateway);
    addManagementConfiguration(configuration, gateway);
    addAdvancedSettings(configuration, gateway);

    // Every route, static or dynamic, yields exactly one virtual cluster, so the route count
    // equals the number of virtual clusters written.
    log.info("Kroxylicious configuration created with {} virtual clusters",
        gateway.routes().size());
    return configuration;
  }

  /**
   * Adds management configuration for the admin section.
   */
  private void addManagementConfiguration(Map<String, Object> configuration, Gateway gateway) {
    Map<String, Object> managementConfig = managementBuilder.build(gateway.admin());
    // A null management result leaves the management key out entirely rather than writing a null
    // value.
    if (managementConfig != null) {
      configuration.put(ConfigurationConstants.MANAGEMENT_CONFIG_KEY, managementConfig);
    }
    var micrometerConfig = managementBuilder.buildMicrometerConfig(gateway.admin());
    // ObjectUtils.isEmpty is true for null and for empty collections, maps, arrays and strings, so
    // either case omits the micrometer key.
    if (!ObjectUtils.isEmpty(micrometerConfig)) {
      configuration.put(ConfigurationConstants.MICROMETER_CONFIG_KEY, micrometerConfig);
    } else {
      log.debug("No micrometer configuration added as it is empty or not applicable");
    }
    log.debug("Management configuration added: {}", managementConfig != null);
  }

  /**
   * Adds filter configuration (filter definitions and default filters).
   */
  private void addFilterConfiguration(Map<String, Object> configuration) {
    configuration.put(ConfigurationConstants.FILTER_DEFINITIONS_KEY, filterDefinitions);
    // Default filters are always an empty list, so filters apply only through each virtual
    // cluster's own "filters" entry.
    configuration.put(ConfigurationConstants.DEFAULT_FILTERS_KEY, Collections.emptyList());
    log.debug("Filter configuration added with {} filter definitions", filterDefinitions.size());
  }

  /**
   * Adds cluster and router definitions for the dynamic routes.
   */
  private void addRouterAndClusterDefinitions(Map<String, Object> configuration, Gateway gateway) {
    var dynamicRoutes = gateway.routes().stream().filter(Route::isDynamic).toList();
    // With no dynamic routes, neither the cluster definitions key nor the router definitions key
    // is written.
    if (dynamicRoutes.isEmpty()) {
      return;
    }
    // Streaming domain bindings from all dynamic routes are concatenated without de-duplication.
    // Two routes that both reference domain A therefore pass A twice to the cluster definition
    // builder.
    var bindings = dynamicRoutes.stream()
        .flatMap(r -> r.streamingDomains().stream())
        .toList();
    var clusterDefinitions = clusterDefinitionBuilder.build(clusterMap, bindings);
    // Build router definitions for each dynamic route
    var routerDefinitions = dynamicRoutes.stream()
        .map(route -> DynamicRouterConfigurationBuilder.build(
            route, clusterMap, routeClusterFiltersMap.getOrDefault(route.name(), Map.of())))
        .collect(Collectors.toList());
    configuration.put(ConfigurationConstants.CLUSTER_DEFINITIONS_KEY, clusterDefinitions);
    configuration.put(ConfigurationConstants.ROUTER_DEFINITIONS_KEY, routerDefinitions);
    log.debug("Router configuration added with {} routers, {} cluster definitions",
        routerDefinitions.size(),
        clusterDefinitions.size());
  }

  /**
   * Adds virtual cluster configuration for all routes.
   */
  private void addVirtualClusterConfiguration(Map<String, Object> configuration, Gateway gateway) {
    // Build virtual cluster definitions for each route
    List<Map<String, Object>> virtualClusters = buildVirtualClusters(gateway);
    configuration.put(ConfigurationConstants.VIRTUAL_CLUSTERS_KEY, virtualClusters);
    log.debug("Virtual cluster configuration added with {} clusters", virtualClusters.size());
  }

  /**
   * Adds advanced settings like io_uring configuration.
   */
  private void addAdvancedSettings(Map<String, Object> configuration, Gateway gateway) {
    // A null advancedSettings means no io_uring key is written, so its absence is left to the
    // consumer's default.
    if (gateway.advancedSettings() != null) {
      configuration.put(ConfigurationConstants.USE_IO_URING_KEY, gateway.advancedSettings().useIoUring());
      log.debug("Advanced settings added: useIoUring={}",
          gateway.advancedSettings().useIoUring());
    }
  }

  /**
   * Builds one map per route, keeping the gateway's route order.
   */
  private List<Map<String, Object>> buildVirtualClusters(Gateway gateway) {
    return gateway.routes().stream()
        .map(route -> {
          log.debug("Building virtual cluster configuration for route: {}", route.name());
          return virtualClusterBuilder.buildVirtualClusterConfiguration(route);
        })
        .collect(Collectors.toList());
  }
}
