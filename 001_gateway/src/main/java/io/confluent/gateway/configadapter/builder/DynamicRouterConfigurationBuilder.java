package io.confluent.gateway.configadapter.builder;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.config.route.Route;
import io.confluent.gateway.config.route.StreamingDomainRef;
import io.confluent.gateway.config.route.rules.RoutingRules;
import io.confluent.gateway.configadapter.constants.ConfigurationConstants;
import io.confluent.gateway.configadapter.mapbuilder.ClusterDefinition;
import io.confluent.gateway.configadapter.util.ConfigUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Translates a dynamic {@link Route} into a krx {@code type: GatewayDynamicRouterFactory} router config
 * plus its krx routes.
 *
 * <h3>Mapping</h3>
 * <ul>
 *   <li>{@code streamingDomains} → one krx route per entry, {@code routes[i]} ({@code id: i}), named after
 *       the bound domain's resolved cluster name, with the domain's cluster filter (if any) in
 *       {@code filters} and {@code target: { cluster: <clusterName> }}.</li>
 *   <li>Domain <em>names</em> in {@code config} ({@code coordination.group},
 *       {@code conditions[].streamingDomain}, {@code default}) are mapped to those krx route names.</li>
 * </ul>
 *
 * <p>Condition {@code topics}/{@code topicPatterns} are passed through verbatim.
 */
public final class DynamicRouterConfigurationBuilder {

    /**
     * Static entry points only.
     */
    private DynamicRouterConfigurationBuilder() {
    }

    /**
     * @param route the dynamic route
     * @param clusterMap cluster definitions used to resolve the route's bindings
     * @param domainToClusterFilter streaming-domain name → krx cluster-filter name
     * @return an ordered map {@code {name, type, config: {...}, routes: [...]}}
     */
    public static Map<String, Object> build(Route route,
                                            Map<String, Map<String, ClusterDefinition>> clusterMap,
                                            Map<String, String> domainToClusterFilter) {
        List<StreamingDomainRef> bindings = route.streamingDomains();
        if (bindings == null || bindings.isEmpty()) {
            throw new GatewayConfigParseException("Dynamic route '" + route.name() + "' has no streamingDomains bindings");
        }

        // streaming-domain name → krx route name, in bindings order
        Map<String, String> domainToKrxRoute = new LinkedHashMap<>();
        List<Map<String, Object>> krxRoutes = new ArrayList<>();
        // Route ids are binding positions, so reordering streamingDomains renumbers the krx
        // routes.
        for (int i = 0; i < bindings.size(); i++) {
            StreamingDomainRef ref = bindings.get(i);
            // domains are referenced by name, so a domain may be bound only once
            if (domainToKrxRoute.containsKey(ref.name())) {
                throw new GatewayConfigParseException("Dynamic route '" + route.name() + "' binds streaming domain '"
                        + ref.name() + "' more than once (streamingDomains[" + i + "]); each domain name must be unique");
            }
            String krxRoute = clusterName(clusterMap, ref);
            domainToKrxRoute.put(ref.name(), krxRoute);
            // A domain with no entry in domainToClusterFilter gets a route without a filters key.
            krxRoutes.add(buildKrxRoute(krxRoute, i, domainToClusterFilter.get(ref.name())));
        }

        Map<String, Object> routerDef = new LinkedHashMap<>();
        routerDef.put("name", ConfigUtil.routerName(route.name()));
        routerDef.put("type", ConfigurationConstants.DYNAMIC_ROUTER_TYPE);
        // Config is translated only after the loop, since every domain reference in it is looked
        // up in the now complete domainToKrxRoute.
        routerDef.put("config", translateConfig(routingRules(route), domainToKrxRoute));
        routerDef.put("routes", krxRoutes);
        return routerDef;
    }

    /**
     * The krx route name for a binding: the name of the cluster the binding resolves to.
     */
    private static String clusterName(Map<String, Map<String, ClusterDefinition>> clusterMap,
                                      StreamingDomainRef ref) {
        return ClusterDefinition.resolve(clusterMap, ref).name();
    }

    /**
     * The route name and its target cluster are the same string.
     */
    private static Map<String, Object> buildKrxRoute(String krxRouteName, int id, String clusterFilterName) {
        Map<String, Object> krxRoute = new LinkedHashMap<>();
        krxRoute.put("id", id);
        // krx route name = target cluster name
        krxRoute.put("name", krxRouteName);
        // attach the domain's cluster filter, if any
        if (clusterFilterName != null) {
            krxRoute.put("filters", List.of(clusterFilterName));
        }
        krxRoute.put("target", Map.of("cluster", krxRouteName));
        return krxRoute;
    }

    private static RoutingRules routingRules(Route route) {
        // Both rules and rules.routing are required for a dynamic route.
        if (route.rules() == null || route.rules().routing() == null) {
            throw new GatewayConfigParseException("Dynamic route '" + route.name() + "' is missing rules.routing");
        }
        return route.rules().routing();
    }

    private static Map<String, Object> translateConfig(RoutingRules routing,
                                                       Map<String, String> domainToKrxRoute) {
        Map<String, Object> config = new LinkedHashMap<>();
        // Coordination is always written, and coordination with its group must be non-null here.
        config.put("coordination", translateCoordination(routing.coordination(), domainToKrxRoute));

        // The conditions list must be non-null, and an empty list leaves the key out.
        List<Map<String, Object>> conditions = translateConditions(routing.conditions(), domainToKrxRoute);
        if (!conditions.isEmpty()) {
            config.put("conditions", conditions);
        }

        // The default is optional, but when given it must name a bound domain.
        if (routing.defaultStreamingDomain() != null) {
            config.put("defaultRouteName", routeNameFor(routing.defaultStreamingDomain(), domainToKrxRoute,
                    "rules.routing.default"));
        }

        // crossClusterValidation: omitted when isDefault(); a zero probePeriodMin is omitted
        RoutingRules.CrossClusterValidation xcv = routing.crossClusterValidation();
        // crossClusterValidation must be non-null, because isDefault() is called on it.
        if (!xcv.isDefault()) {
            Map<String, Object> xcvMap = new LinkedHashMap<>();
            xcvMap.put("enabled", xcv.enabled());
            if (xcv.probePeriodMin() != 0) {
                xcvMap.put("probePeriodMin", xcv.probePeriodMin());
            }
            config.put("crossClusterValidation", xcvMap);
        }

        // keepAlive: null sub-keys are omitted
        RoutingRules.KeepAlive ka = routing.keepAlive();
        // A keepAlive whose sub-keys are both null still writes an empty map, which differs from
        // omitting keepAlive.
        if (ka != null) {
            Map<String, Object> kaMap = new LinkedHashMap<>();
            if (ka.enabled() != null) {
                kaMap.put("enabled", ka.enabled());
            }
            if (ka.idleThresholdSec() != null) {
                kaMap.put("idleThresholdSec", ka.idleThresholdSec());
            }
            config.put("keepAlive", kaMap);
        }
        return config;
    }

    private static Map<String, Object> translateCoordination(RoutingRules.Coordination coordination,
                                                             Map<String, String> domainToKrxRoute) {
        Map<String, Object> coord = new LinkedHashMap<>();
        coord.put("group", routeNameFor(coordination.group(), domainToKrxRoute, "coordination.group"));
        // omit telemetry/producerId when equal to group, and the offset when it is 2^60
        if (!coordination.telemetry().equals(coordination.group())) {
            coord.put("telemetry", routeNameFor(coordination.telemetry(), domainToKrxRoute, "coordination.telemetry"));
        }
        if (!coordination.producerId().equals(coordination.group())) {
            coord.put("producerId", routeNameFor(coordination.producerId(), domainToKrxRoute, "coordination.producerId"));
        }
        if (coordination.producerIdOffset() != RoutingRules.Coordination.DEFAULT_PRODUCER_ID_OFFSET) {
            coord.put("producerIdOffset", coordination.producerIdOffset());
        }
        return coord;
    }

    private static List<Map<String, Object>> translateConditions(List<RoutingRules.Condition> conditions,
                                                                 Map<String, String> domainToKrxRoute) {
        List<Map<String, Object>> conds = new ArrayList<>();
        // The index i serves only the error path, e.g. "conditions[2].streamingDomain".
        for (int i = 0; i < conditions.size(); i++) {
            RoutingRules.Condition c = conditions.get(i);
            Map<String, Object> cond = new LinkedHashMap<>();
            // Null and empty topic lists both leave their key out, so a condition may carry only
            // routeName.
            if (c.topics() != null && !c.topics().isEmpty()) {
                cond.put("topics", c.topics());
            }
            if (c.topicPatterns() != null && !c.topicPatterns().isEmpty()) {
                cond.put("topicPatterns", c.topicPatterns());
            }
            cond.put("routeName", routeNameFor(c.streamingDomain(), domainToKrxRoute,
                    "conditions[" + i + "].streamingDomain"));
            conds.add(cond);
        }
        return conds;
    }

    /** Maps a streaming-domain name to its krx route name, failing fast if it isn't a bound domain. */
    private static String routeNameFor(String streamingDomain, Map<String, String> domainToKrxRoute,
                                       String field) {
        // A miss means the name was not among this route's bindings, and the message lists the
        // bound ones to help correct the reference.
        String krxRoute = domainToKrxRoute.get(streamingDomain);
        if (krxRoute == null) {
            throw new GatewayConfigParseException(field + " references streaming domain '" + streamingDomain
                    + "' which is not bound to the route; bound domains: " + domainToKrxRoute.keySet());
        }
        return krxRoute;
    }

}
