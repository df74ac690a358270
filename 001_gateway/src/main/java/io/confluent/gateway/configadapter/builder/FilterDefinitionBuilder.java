/*
 * Turns a parsed Gateway config into an ordered list of filter definitions, each a map with
 * "name", "type" and "config" keys. build walks the routes in order and, for each one, appends the
 * legacy fencing filter, the auth filters (legacy swap/passthrough or the typed static/dynamic
 * model), the rule-based fence filter and the schema-validation pair, in that order. Every builder
 * also records the names it emits in routeFiltersMap, or, for per-domain cluster filters of
 * dynamic routes, in routeClusterFiltersMap. These maps are instance state that grows with each
 * build call, so the getters reflect everything built so far. Secret store names in the config are
 * replaced with SecretStore objects looked up in the map passed to the constructor.
 */
package io.confluent.gateway.configadapter.builder;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.common.schemavalidation.ValidationLevel;
import io.confluent.gateway.common.security.ClientAuth;
import io.confluent.gateway.common.security.ClusterAuth;
import io.confluent.gateway.common.security.SaslServer;
import io.confluent.gateway.common.security.ScramServerConfig;
import io.confluent.gateway.config.Gateway;
import io.confluent.gateway.config.datagovernance.DataGovernance;
import io.confluent.gateway.config.datagovernance.RecordPartConfig;
import io.confluent.gateway.config.datagovernance.TopicConfig;
import io.confluent.gateway.config.policies.Policies;
import io.confluent.gateway.config.route.Route;
import io.confluent.gateway.config.route.StreamingDomainRef;
import io.confluent.gateway.config.route.rules.FencingRule;
import io.confluent.gateway.config.route.security.RouteSecurity;
import io.confluent.gateway.config.secretstore.SecretStore;
import io.confluent.gateway.configadapter.constants.ConfigurationConstants;
import io.confluent.gateway.configadapter.util.ConfigUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

public class FilterDefinitionBuilder {

  /**
   * Lookup from secret store name to SecretStore, used to swap string references in filter configs
   * for resolved objects; it is only read here, never changed.
   */
  private final Map<String, SecretStore> secretStoreMap;
  /**
   * Route name to the names of its filters in emission order; the LinkedHashMap keeps routes in
   * the order they were first seen.
   */
  private final Map<String, List<String>> routeFiltersMap;
  /**
   * Route name to (streaming domain name to filter name); only the per-domain cluster filters of
   * dynamic typed routes land here, and those names are never added to routeFiltersMap.
   */
  private final Map<String, Map<String, String>> routeClusterFiltersMap;

  public FilterDefinitionBuilder(Map<String, SecretStore> secretStoreMap) {
    this.secretStoreMap = secretStoreMap;
    this.routeFiltersMap = new LinkedHashMap<>();
    this.routeClusterFiltersMap = new LinkedHashMap<>();
  }

  /**
   * Policies and data governance are read per route but come from the gateway, so when governance
   * is enabled every route gets its own produce/fetch pair whose config names that route.
   */
  public List<Map<String, Object>> build(Gateway gateway) {
    var filterDefinitions = new ArrayList<Map<String, Object>>();

    gateway.routes().forEach(route -> {
      // The legacy fence and the rule-based fencing at the next check are independent, so a route
      // that sets both emits two fencing filters.
      if (route.fence() != null) {
        filterDefinitions.add(buildFencingFilterDefinition(route));
      }

      filterDefinitions.addAll(buildAuthFilterDefinitions(route));

      // An empty fencing rule list emits nothing; rules().fencing() is expected to be non-null
      // whenever rules() is.
      if (route.rules() != null && !route.rules().fencing().isEmpty()) {
        filterDefinitions.add(buildFenceFilterDefinition(route));
      }

      Policies policies = gateway.policies();
      DataGovernance dataGovernance = policies != null ? policies.dataGovernance() : null;
      if (isDataGovernanceEnabled(dataGovernance)) {
        filterDefinitions.addAll(buildSchemaValidationFilterDefinitions(route, dataGovernance));
      }
    });

    return filterDefinitions;
  }

  /**
   * Precedence: no security emits nothing, the typed model wins over the legacy auth field, then
   * legacy swap, then passthrough only when its config is non-empty; any other combination emits
   * nothing. ObjectUtils.isEmpty treats both a null and an empty map as empty.
   */
  private List<Map<String, Object>> buildAuthFilterDefinitions(Route route) {
    RouteSecurity security = route.security();
    if (security == null) {
      return List.of();
    } else if (security.hasTypedModel()) {
      return route.isStatic()
          ? buildStaticTypedFilterDefinitions(route)
          : buildDynamicTypedFilterDefinitions(route);
    } else if (security.auth().isSwap()) {
      return buildAuthSwapFilterDefinition(route);
    } else if (security.auth().isPassthrough() && !ObjectUtils.isEmpty(
        security.passthroughConfig())) {
      return List.of(buildPassthroughFilterDefinition(route));
    }
    return List.of();
  }

  private Map<String, Object> buildPassthroughFilterDefinition(Route route) {
    var filterDefinition = new LinkedHashMap<String, Object>();
    // Name is route name plus suffix, so two routes with the same name would produce filters with
    // the same name.
    var filterName = route.name() + ConfigurationConstants.SASL_EXTENSION_FILTER_SUFFIX;
    filterDefinition.put("name", filterName);
    filterDefinition.put("type", ConfigurationConstants.SASL_EXTENSION_FILTER_TYPE);
    // The config is a new top-level map holding the passthrough entries; nested values are shared
    // with the route config.
    filterDefinition.put("config", buildPassthroughFilterConfig(route));
    routeFiltersMap.computeIfAbsent(route.name(), k -> new ArrayList<>())
        .add(filterDefinition.get("name").toString());
    return filterDefinition;
  }

  /**
   * Emits the AuthSwap filter first and, only when the SCRAM server section's
   * alterScramCredentials is exactly Boolean.TRUE (a String "true" does not match), a SCRAM
   * credential filter after it.
   */
  private List<Map<String, Object>> buildAuthSwapFilterDefinition(Route route) {
    var filterDefinitions = new ArrayList<Map<String, Object>>();

    var filterDefinition = new LinkedHashMap<String, Object>();
    var filterName = route.name() + ConfigurationConstants.SWAP_FILTER_SUFFIX;
    filterDefinition.put("name", filterName);
    filterDefinition.put("type", ConfigurationConstants.AUTH_SWAP_FILTER_TYPE);
    filterDefinition.put("config", buildSwapFilterConfig(route));
    routeFiltersMap.computeIfAbsent(route.name(), k -> new ArrayList<>())
        .add(filterDefinition.get("name").toString());
    filterDefinitions.add(filterDefinition);

    // Reads the route's own swap config, not the copy built for the filter; a null result means no
    // SCRAM section, so no credential filter.
    Map<?, ?> scramServerConfig = ConfigUtil.getScramServerConfig(route.security().swapConfig());
    if (scramServerConfig != null
        && Boolean.TRUE.equals(scramServerConfig.get("alterScramCredentials"))) {
      filterDefinitions.add(buildScramCredentialFilterDefinition(route));
    }

    return filterDefinitions;
  }

  private Map<String, Object> buildScramCredentialFilterDefinition(Route route) {
    var filterDefinition = new LinkedHashMap<String, Object>();
    var filterName = route.name() + ConfigurationConstants.SCRAM_CREDENTIAL_FILTER_SUFFIX;
    filterDefinition.put("name", filterName);
    filterDefinition.put("type", ConfigurationConstants.SCRAM_CREDENTIAL_FILTER_TYPE);
    filterDefinition.put("config", buildAlterScramCredentialFilterConfig(route));
    routeFiltersMap.computeIfAbsent(route.name(), k -> new ArrayList<>())
        .add(filterDefinition.get("name").toString());

    return filterDefinition;
  }

  private Map<String, Object> buildPassthroughFilterConfig(Route route) {
    return new LinkedHashMap<>(route.security().passthroughConfig());
  }

  /**
   * Works on a copy so that writing resolved SecretStore objects never changes the route's swap
   * config.
   */
  private Map<String, Object> buildSwapFilterConfig(Route route) {
    Map<String, Object> swapConfig = deepCopyForScram(route.security().swapConfig());

    // When cluster auth is NONE no top-level secretStore is required; only a SCRAM-level store
    // name, if any, is resolved.
    if (ConfigUtil.isNoneClusterAuth(swapConfig)) {
      resolveScramSecretStore(swapConfig);
      return swapConfig;
    }

    Object secretStoreKey = swapConfig.get("secretStore");
    if (secretStoreKey == null) {
      throw new IllegalArgumentException(
          "Secret store key is missing from swap config for route: " + route.name());
    }

    String secretStoreRef = secretStoreKey.toString();
    // The name is replaced by whatever the map holds for it; unlike the SCRAM path, no containsKey
    // check is made here.
    swapConfig.put("secretStore", secretStoreMap.get(secretStoreRef));
    resolveScramSecretStore(swapConfig);

    return swapConfig;
  }

  /**
   * Returns only the SCRAM server section, not the whole swap config, with its secretStore
   * resolved. Only reached after the caller saw a SCRAM section with alterScramCredentials set, so
   * scramServerConfig is non-null here.
   */
  private Map<String, Object> buildAlterScramCredentialFilterConfig(Route route) {
    Map<String, Object> swapConfig = deepCopyForScram(route.security().swapConfig());

    Map<String, Object> scramServerConfig = ConfigUtil.getScramServerConfig(swapConfig);
    Object secretStoreKey = scramServerConfig.get("secretStore");

    // Fallback: a SCRAM section without its own store uses the swap-level one, e.g. no scram
    // secretStore and swap secretStore "vault" resolves "vault".
    if (secretStoreKey == null) {
      secretStoreKey = swapConfig.get("secretStore");
    }

    if (secretStoreKey == null) {
      throw new IllegalArgumentException("Secret store key is missing from swap config for route: "
          + route.name()
          + " Cannot enable Scram Credentials Modification.");
    } else if (secretStoreKey instanceof String secretStoreRef) {
      if (!secretStoreMap.containsKey(secretStoreRef)) {
        throw new IllegalArgumentException(
            "No secret store defined with the name " + secretStoreRef);
      }
      scramServerConfig.put("secretStore", secretStoreMap.get(secretStoreRef));
    }

    return scramServerConfig;
  }

  /**
   * Copies the top level and the clientAuth, sasl and scram maps along that one path; every other
   * nested value is shared with the input. The casts are unchecked, so non-String keys in those
   * maps pass through unnoticed.
   */
  private static Map<String, Object> deepCopyForScram(Map<String, Object> swapConfig) {
    Map<String, Object> copy = new LinkedHashMap<>(swapConfig);
    // Deep copy the nested scram map so it can be mutated without affecting the original
    // swap config.
    if (copy.get("clientAuth") instanceof Map<?, ?> clientAuth) {
      Map<String, Object> clientAuthCopy = new LinkedHashMap<>((Map<String, Object>) clientAuth);
      if (clientAuthCopy.get("sasl") instanceof Map<?, ?> sasl) {
        Map<String, Object> saslCopy = new LinkedHashMap<>((Map<String, Object>) sasl);
        if (saslCopy.get("scram") instanceof Map<?, ?> scram) {
          saslCopy.put("scram", new LinkedHashMap<>(scram));
        }
        clientAuthCopy.put("sasl", saslCopy);
      }
      copy.put("clientAuth", clientAuthCopy);
    }
    return copy;
  }

  private Map<String, Object> buildFencingFilterDefinition(Route route) {
    var filterDefinition = new LinkedHashMap<String, Object>();
    var filterName = route.name() + ConfigurationConstants.FENCING_FILTER_SUFFIX;
    filterDefinition.put("name", filterName);
    filterDefinition.put("type", ConfigurationConstants.FENCING_FILTER_TYPE);
    // The config is whatever the fence object's toMap returns, placed as is.
    filterDefinition.put("config", route.fence().toMap());
    routeFiltersMap.computeIfAbsent(route.name(), k -> new ArrayList<>())
        .add(filterDefinition.get("name").toString());
    return filterDefinition;
  }

  /**
   * Builds the rule-based fence filter whose config holds a single "rules" key listing one map per
   * rule in declared order; Map.of makes that outer config immutable.
   */
  private Map<String, Object> buildFenceFilterDefinition(Route route) {
    var filterDefinition = new LinkedHashMap<String, Object>();
    var filterName = route.name() + ConfigurationConstants.FENCE_FILTER_V2_SUFFIX;
    filterDefinition.put("name", filterName);
    filterDefinition.put("type", ConfigurationConstants.FENCING_FILTER_TYPE_V2);

    var rulesList = route.rules().fencing().stream()
        .map(FilterDefinitionBuilder::fencingRuleToMap)
        .toList();

    filterDefinition.put("config", Map.of("rules", rulesList));
    routeFiltersMap.computeIfAbsent(route.name(), k -> new ArrayList<>()).add(filterName);
    return filterDefinition;
  }

  /**
   * Unset fields are left out: a null trafficType and empty topic or pattern lists add no key,
   * while "blocked" is always written. topics() and topicPatterns() must be non-null.
   */
  private static Map<String, Object> fencingRuleToMap(FencingRule rule) {
    var map = new LinkedHashMap<String, Object>();
    if (rule.trafficType() != null) {
      map.put("trafficType", rule.trafficType().name());
    }
    if (!rule.topics().isEmpty()) {
      map.put("topics", rule.topics());
    }
    if (!rule.topicPatterns().isEmpty()) {
      map.put("topicPatterns", rule.topicPatterns());
    }
    map.put("blocked", rule.blocked());
    return map;
  }

  /**
   * Resolves a String secretStore name inside the SCRAM section and writes the section back into
   * the config. An unknown name throws; a missing section or a non-String value leaves the config
   * unchanged.
   */
  private void resolveScramSecretStore(Map<String, Object> swapConfig) {
    Map<String, Object> scramServerConfig = ConfigUtil.getScramServerConfig(swapConfig);
    if (scramServerConfig == null) {
      return;
    }
    Object scramSecretStoreKey = scramServerConfig.get("secretStore");
    if (scramSecretStoreKey instanceof String scramSecretStoreRef) {
      if (!secretStoreMap.containsKey(scramSecretStoreRef)) {
        throw new IllegalArgumentException(
            "No secret store defined with the name " + scramSecretStoreRef);
      }
      scramServerConfig.put("secretStore", secretStoreMap.get(scramSecretStoreRef));
      // Writing back puts the resolved map at clientAuth.sasl.scram whichever map
      // getScramServerConfig handed back.
      updateScramServerConfig(swapConfig, scramServerConfig);
    }
  }

  /**
   * Expects clientAuth and clientAuth.sasl to be present as maps, which callers rely on after a
   * SCRAM section was found through that path; a missing level would throw.
   */
  private void updateScramServerConfig(
      Map<String, Object> swapConfig,
      Map<String, Object> updatedScramConfig) {
    Map<String, Object> clientAuth = (Map<String, Object>) swapConfig.get("clientAuth");
    Map<String, Object> sasl = (Map<String, Object>) clientAuth.get("sasl");
    sasl.put("scram", updatedScramConfig);
  }

  // ---------------------------------------------------------------------------
  // Typed data-model filter builders
  // ---------------------------------------------------------------------------

  /**
   * Emits the filters for a STATIC route from the clusterAuth entry keyed by the bound streaming
   * domain. A SWAP leg also emits a ScramCredentialFilterFactory when
   * clientAuth.sasl.scram.alterScramCredentials is enabled.
   */
  private List<Map<String, Object>> buildStaticTypedFilterDefinitions(Route route) {
    var security = route.security();
    // A static route must have a bound streaming domain, since its name is read without a null
    // check.
    String boundDomain = route.streamingDomain().name();
    ClusterAuth clusterAuth = security.clusterAuth() == null
        ? null
        : security.clusterAuth().get(boundDomain);

    // A missing clusterAuth entry or a non-SWAP one falls through to passthrough, which emits a
    // filter only when extension headers are set.
    if (clusterAuth != null && clusterAuth.auth().isSwap()) {
      return buildTypedSwapFilterDefinitions(route, security.clientAuth(), clusterAuth);
    }
    return buildTypedPassthroughFilterDefinition(route, clusterAuth);
  }

  /**
   * Filter emission for a DYNAMIC route.
   *
   * <ul>
   *   <li>{@code ClusterAuthenticationFilterFactory} - emitted once per SWAP destination.</li>
   *   <li>{@code SaslExtension} - emitted once per non-SWAP destination that carries
   *   {@code extensionHeaders}.</li>
   *   <li>{@code ClientAuthenticationFilterFactory} - emitted once per route, before the
   *   per-destination filters, when clientAuth is declared and at least one destination is
   *   SWAP.</li>
   * </ul>
   */
  private List<Map<String, Object>> buildDynamicTypedFilterDefinitions(Route route) {
    var clusterFilters = new ArrayList<Map<String, Object>>();
    boolean anySwap = false;

    Map<String, ClusterAuth> clusterAuthByDomain = route.security().clusterAuth();
    // Domains are visited in the route's declared order; a domain with no clusterAuth entry emits
    // nothing, because hasExtensionHeaders is false for null.
    if (clusterAuthByDomain != null && route.streamingDomains() != null) {
      for (StreamingDomainRef ref : route.streamingDomains()) {
        ClusterAuth clusterAuth = clusterAuthByDomain.get(ref.name());
        if (clusterAuth != null && clusterAuth.auth().isSwap()) {
          clusterFilters.add(
              buildClusterAuthenticationFilterDefinition(route, ref.name(), clusterAuth));
          anySwap = true;
        } else if (hasExtensionHeaders(clusterAuth)) {
          clusterFilters.add(
              buildClusterSaslExtensionFilterDefinition(route, ref.name(), clusterAuth));
        }
      }
    }

    // Assembled in this order so the client filter comes ahead of all per-domain cluster filters
    // in the returned list.
    var definitions = new ArrayList<Map<String, Object>>();
    ClientAuth clientAuth = route.security().clientAuth();
    // The client authentication filter is only emitted when at least one destination is SWAP.
    if (clientAuth != null && anySwap) {
      // The client filter goes through buildTypedFilterDefinition and so is recorded in
      // routeFiltersMap, unlike the cluster filters that follow.
      definitions.add(
          buildTypedFilterDefinition(
              route,
              route.name() + ConfigurationConstants.CLIENT_AUTHENTICATION_FILTER_SUFFIX,
              ConfigurationConstants.CLIENT_AUTHENTICATION_FILTER_TYPE,
              Map.of("clientAuth", mapClientAuth(clientAuth))
          ));
    }
    definitions.addAll(clusterFilters);
    return definitions;
  }

  /**
   * Config holds the mapped clusterAuth plus, for SASL only, the resolved SecretStore; e.g. route
   * "orders" and domain "east" give the name "orders-east" plus the suffix.
   */
  private Map<String, Object> buildClusterAuthenticationFilterDefinition(
      Route route, String domain, ClusterAuth clusterAuth) {
    var config = new LinkedHashMap<String, Object>();
    config.put("clusterAuth", mapClusterAuth(clusterAuth));
    // Only SASL cluster auth resolves a secretStore; NONE does not.
    if (clusterAuth.sasl() != null) {
      config.put("secretStore", resolveSecretStore(clusterAuth.secretStore()));
    }
    return buildClusterFilterDefinition(
        route, domain, ConfigurationConstants.CLUSTER_AUTHENTICATION_FILTER_SUFFIX,
        ConfigurationConstants.CLUSTER_AUTHENTICATION_FILTER_TYPE,
        config);
  }

  private Map<String, Object> buildClusterSaslExtensionFilterDefinition(
      Route route, String domain, ClusterAuth clusterAuth) {
    return buildClusterFilterDefinition(
        route, domain, ConfigurationConstants.CLUSTER_EXTENSION_FILTER_SUFFIX,
        ConfigurationConstants.SASL_EXTENSION_FILTER_TYPE,
        saslExtensionConfig(clusterAuth));
  }

  /**
   * Names follow route-domain-suffix; listing the same domain twice emits two definitions, but the
   * inner map keeps only the last name for it.
   */
  private Map<String, Object> buildClusterFilterDefinition(
      Route route, String domain, String suffix, String type, Map<String, Object> config) {
    String name = route.name() + "-" + domain + suffix;
    var filterDefinition = new LinkedHashMap<String, Object>();
    filterDefinition.put("name", name);
    filterDefinition.put("type", type);
    filterDefinition.put("config", config);

    routeClusterFiltersMap.computeIfAbsent(route.name(), k -> new LinkedHashMap<>())
        .put(domain, name);

    return filterDefinition;
  }

  /**
   * Emits the typed-model filters for a SWAP cluster leg: {@code AuthSwap} (client auth +
   * cluster auth + secretStore) and, when {@code clientAuth.sasl.scram.alterScramCredentials} is
   * enabled, a {@code ScramCredentialFilterFactory}.
   */
  private List<Map<String, Object>> buildTypedSwapFilterDefinitions(
      Route route, ClientAuth clientAuth,
      ClusterAuth clusterAuth) {
    // A SWAP leg cannot be built without client credentials to check, so a missing clientAuth is a
    // parse error.
    if (clientAuth == null) {
      throw new GatewayConfigParseException(
          "clientAuth is required for a swap clusterAuth leg on route: " + route.name());
    }
    // Both sides NONE would swap nothing, so it is rejected with a pointer to passthrough.
    if (clientAuth.none() != null && clusterAuth.none() != null) {
      throw new GatewayConfigParseException(
          "Both client and cluster authentication cannot be NONE for route: "
              + route.name() + "; use passthrough instead.");
    }

    var config = new LinkedHashMap<String, Object>();
    config.put("clientAuth", mapClientAuth(clientAuth));
    config.put("clusterAuth", mapClusterAuth(clusterAuth));
    // Only SASL cluster auth has credentials stored in a secret store; a blank or unknown name
    // throws from resolveSecretStore.
    if (clusterAuth.sasl() != null) {
      config.put("secretStore", resolveSecretStore(clusterAuth.secretStore()));
    }

    var definitions = new ArrayList<Map<String, Object>>();
    definitions.add(
        buildTypedFilterDefinition(route, route.name() + ConfigurationConstants.SWAP_FILTER_SUFFIX,
            ConfigurationConstants.AUTH_SWAP_FILTER_TYPE, config));

    // The credential filter needs a SCRAM client mechanism, a SCRAM section and
    // alterScramCredentials exactly true. Its store is the SCRAM section's own, falling back to
    // the cluster leg's secretStore name.
    if (clientAuth.isScram() && clientAuth.sasl().scram() != null
        && Boolean.TRUE.equals(clientAuth.sasl().scram().alterScramCredentials())) {
      Map<String, Object> scramConfig = mapScramServerConfig(
          clientAuth.sasl().scram(), clusterAuth.secretStore());
      definitions.add(
          buildTypedFilterDefinition(route, route.name() + ConfigurationConstants.SCRAM_CREDENTIAL_FILTER_SUFFIX,
              ConfigurationConstants.SCRAM_CREDENTIAL_FILTER_TYPE, scramConfig));
    }
    return definitions;
  }

  /** Emits a {@code SaslExtension} filter for PASSTHROUGH routes that declare extension headers. */
  private List<Map<String, Object>> buildTypedPassthroughFilterDefinition(Route route,
      ClusterAuth clusterAuth) {
    // hasExtensionHeaders is null-safe, so a static route with no clusterAuth entry ends up here
    // and emits nothing.
    if (!hasExtensionHeaders(clusterAuth)) {
      // No header injection configured - nothing to emit.
      return List.of();
    }

    return List.of(
        buildTypedFilterDefinition(route, route.name() + ConfigurationConstants.SASL_EXTENSION_FILTER_SUFFIX,
            ConfigurationConstants.SASL_EXTENSION_FILTER_TYPE, saslExtensionConfig(clusterAuth)));
  }

  /**
   * True only for a non-null clusterAuth with SASL settings and at least one extension header;
   * null or empty headers both count as none.
   */
  private static boolean hasExtensionHeaders(ClusterAuth clusterAuth) {
    return clusterAuth != null && clusterAuth.sasl() != null
        && clusterAuth.sasl().extensionHeaders() != null
        && !clusterAuth.sasl().extensionHeaders().isEmpty();
  }

  /**
   * Builds the {@code SaslExtension} filter config: an OAUTHBEARER mechanism marker and the
   * configured extension headers.
   */
  private static Map<String, Object> saslExtensionConfig(ClusterAuth clusterAuth) {
    // Mechanism is always OAUTHBEARER regardless of the configured one. Requires
    // clusterAuth.sasl() to be non-null, which callers ensure by checking hasExtensionHeaders
    // first.
    var sasl = new LinkedHashMap<String, Object>();
    sasl.put("mechanism", "OAUTHBEARER");
    sasl.put("extensionHeaders", clusterAuth.sasl().extensionHeaders());
    var config = new LinkedHashMap<String, Object>();
    config.put("sasl", sasl);
    return config;
  }

  /** Maps the typed {@link ClientAuth} to the downstream {@code ClientAuth} filter config shape. */
  private Map<String, Object> mapClientAuth(ClientAuth clientAuth) {
    // Only non-null parts are written; ssl, none and connectionsMaxReAuthMs are placed as the
    // typed objects, and only sasl is reshaped.
    var map = new LinkedHashMap<String, Object>();
    if (clientAuth.sasl() != null) {
      map.put("sasl", mapClientSaslServer(clientAuth.sasl()));
    }
    if (clientAuth.ssl() != null) {
      map.put("ssl", clientAuth.ssl());
    }
    if (clientAuth.none() != null) {
      map.put("none", clientAuth.none());
    }
    if (clientAuth.connectionsMaxReAuthMs() != null) {
      map.put("connectionsMaxReAuthMs", clientAuth.connectionsMaxReAuthMs());
    }
    return map;
  }

  /**
   * Builds the SASL map from the mechanism plus each optional setting that is non-null.
   */
  private Map<String, Object> mapClientSaslServer(SaslServer sasl) {
    var map = new LinkedHashMap<String, Object>();
    map.put("mechanism", sasl.mechanism());
    if (sasl.callbackHandlerClass() != null) {
      map.put("callbackHandlerClass", sasl.callbackHandlerClass());
    }
    if (sasl.oauth() != null) {
      map.put("oauth", sasl.oauth());
    }
    if (sasl.jaasConfig() != null) {
      map.put("jaasConfig", sasl.jaasConfig());
    }
    // No fallback store is passed here, so a SCRAM section that names no store of its own gets no
    // secretStore key in the client auth config.
    if (isScram(sasl.mechanism()) && sasl.scram() != null) {
      map.put("scram", mapScramServerConfig(sasl.scram(), null));
    }
    return map;
  }

  /**
   * Maps the typed {@link ScramServerConfig} to the downstream SCRAM config shape. When the
   * SCRAM config names no secret store, {@code fallbackStoreName} is used.
   */
  private Map<String, Object> mapScramServerConfig(ScramServerConfig scram,
      String fallbackStoreName) {
    // Example: a SCRAM section naming store "a" with fallback "b" resolves "a"; a section with no
    // store and fallback "b" resolves "b"; with no name on either side no secretStore key is
    // written.
    var map = new LinkedHashMap<String, Object>();
    String storeName = fallbackStoreName;
    if (scram != null) {
      if (scram.scramCredentialsTtlMs() != null) {
        map.put("scramCredentialsTtlMs", scram.scramCredentialsTtlMs());
      }
      if (scram.alterScramCredentials() != null) {
        map.put("alterScramCredentials", scram.alterScramCredentials());
      }
      if (scram.admin() != null) {
        map.put("admin", scram.admin());
      }
      if (scram.secretStore() != null && scram.secretStore().name() != null) {
        storeName = scram.secretStore().name();
      }
    }
    if (storeName != null) {
      map.put("secretStore", resolveSecretStore(storeName));
    }
    return map;
  }

  private Map<String, Object> mapClusterAuth(ClusterAuth clusterAuth) {
    var map = new LinkedHashMap<String, Object>();
    // The auth mode is written as its enum constant name; sasl and none are placed as the typed
    // objects.
    map.put("auth", clusterAuth.auth().name());
    if (clusterAuth.sasl() != null) {
      map.put("sasl", clusterAuth.sasl());
    }
    if (clusterAuth.none() != null) {
      map.put("none", clusterAuth.none());
    }
    return map;
  }

  /**
   * Shared by the typed builders; records the name under the route in routeFiltersMap, so every
   * typed filter except the per-domain cluster filters is listed there.
   */
  private Map<String, Object> buildTypedFilterDefinition(Route route, String name, String type,
      Map<String, Object> config) {
    var filterDefinition = new LinkedHashMap<String, Object>();
    filterDefinition.put("name", name);
    filterDefinition.put("type", type);
    filterDefinition.put("config", config);
    routeFiltersMap.computeIfAbsent(route.name(), k -> new ArrayList<>()).add(name);
    return filterDefinition;
  }

  /**
   * Resolves a secret store reference by name. A blank or unknown name is a config error.
   */
  private SecretStore resolveSecretStore(String name) {
    // A null, empty or whitespace-only name is rejected before the lookup.
    if (name == null || name.isBlank()) {
      throw new GatewayConfigParseException(
          "A secretStore name is required but was blank");
    }
    SecretStore store = secretStoreMap.get(name);
    // Typed-model failures use GatewayConfigParseException, while the legacy swap path throws
    // IllegalArgumentException for the same kind of error.
    if (store == null) {
      throw new GatewayConfigParseException(
          "No secret store defined with the name " + name);
    }
    return store;
  }

  private static boolean isScram(String mechanism) {
    // Locale.ROOT keeps the upper-casing independent of the JVM's default locale; "scram-sha-512"
    // and "SCRAM-SHA-256" both match, "PLAIN" does not.
    return mechanism != null && mechanism.toUpperCase(Locale.ROOT).startsWith("SCRAM");
  }

  private boolean isDataGovernanceEnabled(DataGovernance dataGovernance) {
    // A null data governance section counts as disabled.
    return dataGovernance != null && dataGovernance.isEnabled();
  }

  /**
   * Translate a boolean validation toggle into the {@code ValidationLevel} enum name the downstream
   * filter config expects. {@code true} → {@code SCHEMA_RULES}; {@code false}/{@code null} →
   * {@code NONE}.
   */
  private static String validationLevelFor(Boolean enabled) {
    return (Boolean.TRUE.equals(enabled) ? ValidationLevel.SCHEMA_RULES : ValidationLevel.NONE)
        .name();
  }

  private List<Map<String, Object>> buildSchemaValidationFilterDefinitions(
      Route route,
      DataGovernance dataGovernance) {
    // One config map is built and handed to both filters, so the produce and fetch definitions
    // share the same instance.
    Map<String, Object> filterConfig = buildSchemaValidationFilterConfig(route, dataGovernance);

    // Create produce request filter
    Map<String, Object> produceFilterDef = new LinkedHashMap<>();
    String produceFilterName = route.name() + ConfigurationConstants.SCHEMA_VALIDATION_PRODUCE_FILTER_SUFFIX;
    produceFilterDef.put("name", produceFilterName);
    produceFilterDef.put("type", ConfigurationConstants.SCHEMA_VALIDATION_PRODUCE_FILTER_TYPE);
    produceFilterDef.put("config", filterConfig);

    // The produce filter name is recorded before the fetch one, matching their order in the
    // returned list.
    List<String> routeFilters = routeFiltersMap.computeIfAbsent(route.name(), k -> new ArrayList<>());
    routeFilters.add(produceFilterName);

    List<Map<String, Object>> filters = new ArrayList<>();
    filters.add(produceFilterDef);

    // Create fetch response filter
    Map<String, Object> fetchFilterDef = new LinkedHashMap<>();
    String fetchFilterName = route.name() + ConfigurationConstants.SCHEMA_VALIDATION_FETCH_FILTER_SUFFIX;
    fetchFilterDef.put("name", fetchFilterName);
    fetchFilterDef.put("type", ConfigurationConstants.SCHEMA_VALIDATION_FETCH_FILTER_TYPE);
    fetchFilterDef.put("config", filterConfig);

    filters.add(fetchFilterDef);
    routeFilters.add(fetchFilterName);
    return filters;
  }

  private Map<String, Object> buildSchemaValidationFilterConfig(Route route,
      DataGovernance dataGovernance) {
    Map<String, Object> config = new LinkedHashMap<>();

    // Here key(), value() and both subject name strategies are dereferenced without checks, unlike
    // the per-topic maps, so they must be set when governance is enabled.
    config.put("schemaRegistryUrls", dataGovernance.schemaRegistryUrls());
    config.put("route", route.name());

    if (dataGovernance.schemaRegistryConfigs() != null
        && !dataGovernance.schemaRegistryConfigs().isEmpty()) {
      // A null or empty schemaRegistryConfigs adds no key at all.
      config.put("schemaRegistryConfigs", dataGovernance.schemaRegistryConfigs());
    }

    // Set validation levels (derived from the key/value validation toggles) and subject name
    // strategies (carried as enums)
    config.put("keyValidationLevel", validationLevelFor(dataGovernance.key().enabled()));
    config.put("valueValidationLevel", validationLevelFor(dataGovernance.value().enabled()));
    config.put("keySubjectNameStrategy", dataGovernance.key().subjectNameStrategy().name());
    config.put("valueSubjectNameStrategy", dataGovernance.value().subjectNameStrategy().name());

    if (dataGovernance.actionOnFailure() != null) {
      config.put("actionOnFailure", dataGovernance.actionOnFailure().name());
    }

    if (dataGovernance.context() != null) {
      config.put("context", dataGovernance.context());
    }

    // Add topic-specific configurations
    if (dataGovernance.topics() != null && !dataGovernance.topics().isEmpty()) {
      // One map per topic in declared order, each written by buildTopicConfigMap.
      config.put("topics", dataGovernance.topics().stream()
          .map(this::buildTopicConfigMap)
          .toList());
    }

    return config;
  }

  /**
   * Only settings the topic sets are written; a topic with just a name yields a map holding only
   * "name". Validation levels go through validationLevelFor, so a false toggle becomes NONE.
   */
  private Map<String, Object> buildTopicConfigMap(TopicConfig topic) {
    Map<String, Object> topicMap = new LinkedHashMap<>();
    topicMap.put("name", topic.name());

    RecordPartConfig key = topic.key();
    if (key != null) {
      if (key.enabled() != null) {
        topicMap.put("keyValidationLevel", validationLevelFor(key.enabled()));
      }
      if (key.subjectNameStrategy() != null) {
        topicMap.put("keySubjectNameStrategy", key.subjectNameStrategy().name());
      }
    }

    RecordPartConfig value = topic.value();
    if (value != null) {
      if (value.enabled() != null) {
        topicMap.put("valueValidationLevel", validationLevelFor(value.enabled()));
      }
      if (value.subjectNameStrategy() != null) {
        topicMap.put("valueSubjectNameStrategy", value.subjectNameStrategy().name());
      }
    }

    if (topic.actionOnFailure() != null) {
      topicMap.put("actionOnFailure", topic.actionOnFailure().name());
    }

    return topicMap;
  }

  /**
   * The outer map is a new copy, but the name lists inside are the live ones and later build calls
   * keep adding to them.
   */
  public Map<String, List<String>> getRouteFiltersMap() {
    return new LinkedHashMap<>(routeFiltersMap);
  }

  /**
   * Returns a copy of the route cluster filters map, mapping route name to a map of streaming
   * domain name to filter name.
   */
  public Map<String, Map<String, String>> getRouteClusterFiltersMap() {
    // The outer map is a new copy; the inner domain-to-name maps are the same objects this builder
    // keeps writing to.
    return new LinkedHashMap<>(routeClusterFiltersMap);
  }

}
