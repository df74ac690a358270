// Stands in for the proxy host's runtime (the host is not served): the proxy configuration as the gateway writes it.
package io.kroxylicious.proxy.config;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

public record Configuration(
        List<NamedFilterDefinition> filterDefinitions,
        List<String> defaultFilters,
        List<ClusterDefinition> clusterDefinitions,
        List<RouterDefinition> routerDefinitions,
        @JsonProperty(required = true) List<VirtualCluster> virtualClusters,
        JsonNode management,
        JsonNode micrometer,
        Boolean useIoUring) {

    public Configuration {
        filterDefinitions = orEmpty(filterDefinitions);
        defaultFilters = orEmpty(defaultFilters);
        clusterDefinitions = orEmpty(clusterDefinitions);
        routerDefinitions = orEmpty(routerDefinitions);
        virtualClusters = orEmpty(virtualClusters);
    }

    static <T> List<T> orEmpty(List<T> list) {
        return list == null ? List.of() : list;
    }

    public record NamedFilterDefinition(@JsonProperty(required = true) String name,
                                        @JsonProperty(required = true) String type,
                                        JsonNode config) {
    }

    public record ClusterDefinition(@JsonProperty(required = true) String name,
                                    @JsonProperty(required = true) String bootstrapServers,
                                    JsonNode tls) {
    }

    public record RouterDefinition(@JsonProperty(required = true) String name,
                                   @JsonProperty(required = true) String type,
                                   JsonNode config,
                                   List<Route> routes) {

        public RouterDefinition {
            routes = orEmpty(routes);
        }
    }

    public record Route(Integer id, @JsonProperty(required = true) String name, List<String> filters,
                        @JsonProperty(required = true) RouteTarget target) {

        public Route {
            filters = orEmpty(filters);
        }
    }

    public record RouteTarget(@JsonProperty(required = true) String cluster) {
    }

    public record VirtualCluster(@JsonProperty(required = true) String name,
                                 VirtualClusterTarget target,
                                 TargetCluster targetCluster,
                                 @JsonProperty(required = true) List<JsonNode> gateways,
                                 List<String> filters,
                                 boolean logNetwork,
                                 boolean logFrames) {

        public VirtualCluster {
            gateways = orEmpty(gateways);
            filters = orEmpty(filters);
        }
    }

    public record VirtualClusterTarget(@JsonProperty(required = true) String router) {
    }

    public record TargetCluster(@JsonProperty(required = true) String bootstrapServers, JsonNode tls) {
    }
}
