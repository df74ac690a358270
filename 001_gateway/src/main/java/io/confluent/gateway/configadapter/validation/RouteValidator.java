package io.confluent.gateway.configadapter.validation;

import io.confluent.gateway.common.secretprovider.SecretStoreConfig;
import io.confluent.gateway.common.security.ClientAuth;
import io.confluent.gateway.common.security.ClusterAuth;
import io.confluent.gateway.common.security.SupportedSaslMechanism;
import io.confluent.gateway.config.Gateway;
import io.confluent.gateway.config.route.Route;
import io.confluent.gateway.config.route.StreamingDomainRef;
import io.confluent.gateway.config.route.rules.RoutingRules;
import io.confluent.gateway.config.route.security.RouteSecurity;
import io.confluent.gateway.config.secretstore.SecretStore;
import io.confluent.gateway.config.streamingdomain.BootstrapServer;
import io.confluent.gateway.config.streamingdomain.StreamingDomain;
import io.confluent.gateway.configadapter.util.ConfigUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates route configurations.
 */
public class RouteValidator implements ConfigurationValidator {

  private static final Logger LOGGER = LoggerFactory.getLogger(RouteValidator.class);

  /**
   * Every route goes through every check, and all errors are returned together. Nothing stops at
   * the first failure, so one route can produce several errors.
   */
  @Override
  public List<ValidationError> validate(Gateway gateway) {
    List<ValidationError> errors = new ArrayList<>();

    Set<String> routeNames = new HashSet<>();
    // Collectors.toMap throws IllegalStateException when two streaming domains share a name, so
    // both lookups assume unique names. The same holds for the secret store map below.
    Map<String, StreamingDomain> streamingDomainMap = gateway.streamingDomains().stream()
        .collect(Collectors.toMap(StreamingDomain::name, sd -> sd));
    Map<String, SecretStore> secretStoreMap = gateway.secretStores().stream()
        .collect(Collectors.toMap(SecretStore::name, ss -> ss));

    gateway.routes().forEach(route -> {
      // A repeated name adds one error per extra occurrence. Each duplicate is still validated in
      // full, so its other errors surface too.
      if (routeNames.contains(route.name())) {
        errors.add(new ValidationError("Duplicate route name: " + route.name(),
            "Route validation"));
      } else {
        routeNames.add(route.name());
      }

      validateRouteConfig(route, streamingDomainMap, secretStoreMap, errors);
    });

    return errors;
  }

  private void validateRouteConfig(Route route,
                                   Map<String, StreamingDomain> streamingDomainMap,
                                   Map<String, SecretStore> secretStoreMap,
                                   List<ValidationError> errors) {

    // Each check appends on its own and none skips the others. Their order only sets the order of
    // errors in the list.
    validateStreamingDomainReference(route, streamingDomainMap, errors);
    validateRoutingRules(route, errors);
    validateFencingRules(route, errors);
    validateSecurityConfiguration(route, secretStoreMap, errors);
    validateDynamicRouteSecurity(route, streamingDomainMap, secretStoreMap, errors);
    validateBrokerIdentificationStrategy(route, errors);
  }

  /**
   * Validates the explicit {@code rules.routing} block. It is required for a DYNAMIC route and rejected for a
   * STATIC route. Every streaming domain a rule references - the coordination pins, each condition's domain, and the
   * default branch - must be one of the route's bound {@code streamingDomains}.
   */
  private void validateRoutingRules(Route route, List<ValidationError> errors) {
    // A missing rules block and a rules block without routing are treated the same way.
    RoutingRules routing = route.rules() == null ? null : route.rules().routing();
    if (routing == null) {
      if (route.isDynamic()) {
        errors.add(new ValidationError(
            "rules.routing is required for a dynamic route (mode=DYNAMIC): " + route.name(), route.alias()));
      }
      return;
    }
    // A static route with routing gets only this error and no domain checks.
    if (!route.isDynamic()) {
      errors.add(new ValidationError(
          "rules are only supported on a dynamic route (mode=DYNAMIC): " + route.name(), route.alias()));
      return;
    }
    Set<String> boundDomains = boundDomainNames(route);
    RoutingRules.Coordination coordination = routing.coordination();
    Set<String> checkedPins = new HashSet<>();
    // Example: with group and telemetry both "x" and "x" unbound, one error is added. It carries
    // the group label because group is checked first.
    for (Map.Entry<String, String> pin : List.of(
        Map.entry("group", coordination.group()),
        Map.entry("telemetry", coordination.telemetry()),
        Map.entry("producerId", coordination.producerId()))) {
      if (checkedPins.add(pin.getValue())) { // skip a domain already validated, so a shared pin errors once
        requireBoundDomain(route, pin.getValue(), boundDomains, "rules.routing.coordination." + pin.getKey(), errors);
      }
    }
    // index-based labels keep the path unambiguous
    List<RoutingRules.Condition> conditions = routing.conditions();
    // Conditions are not deduplicated. Two conditions naming the same unbound domain give two
    // errors, for example conditions[0] and conditions[2].
    for (int i = 0; i < conditions.size(); i++) {
      requireBoundDomain(route, conditions.get(i).streamingDomain(), boundDomains,
          "rules.routing.conditions[" + i + "].streamingDomain", errors);
    }
    // The default branch is optional. Only a named default must be bound.
    if (routing.defaultStreamingDomain() != null) {
      requireBoundDomain(route, routing.defaultStreamingDomain(), boundDomains, "rules.routing.default", errors);
    }
  }

  /** Names of the streaming domains the route binds - the set every {@code rules} domain reference must belong to. */
  private Set<String> boundDomainNames(Route route) {
    // Null entries are dropped here; validateStreamingDomainReference reports them separately.
    if (route.isDynamic()) {
      return route.streamingDomains() == null
          ? Set.of()
          : route.streamingDomains().stream()
          .filter(Objects::nonNull)
          .map(StreamingDomainRef::name)
          .collect(Collectors.toSet());
    }
    // A static route binds at most one domain, its single streamingDomain.
    return route.streamingDomain() == null ? Set.of() : Set.of(route.streamingDomain().name());
  }

  private void requireBoundDomain(Route route,
                                  String domain,
                                  Set<String> boundDomains,
                                  String reference,
                                  List<ValidationError> errors) {
    // Example: bound {a, b} and a first condition naming c gives "route's streaming domains [a, b]
    // do not contain rules.routing.conditions[0].streamingDomain streaming domain 'c'". The set's
    // print order is not fixed.
    if (!boundDomains.contains(domain)) {
      errors.add(new ValidationError("route's streaming domains " + boundDomains + " do not contain "
          + reference + " streaming domain '" + domain + "'", route.alias()));
    }
  }

  private void validateFencingRules(Route route, List<ValidationError> errors) {
    // With no rules or no fencing entries this check is skipped, so fence on its own is always
    // accepted.
    boolean hasFencingRules = route.rules() != null && !route.rules().fencing().isEmpty();
    if (!hasFencingRules) {
      return;
    }
    // Only mutual exclusion against `fence` is enforced here.
    if (route.fence() != null) {
      errors.add(new ValidationError(
          "fence and rules.fencing are mutually exclusive; remove one: " + route.name(), route.alias()));
    }
  }

  private void validateStreamingDomainReference(Route route,
                                                Map<String, StreamingDomain> streamingDomainMap,
                                                List<ValidationError> errors) {
    if (route.isDynamic()) {
      // An empty list counts as missing, and no further domain checks run for this route.
      if (route.streamingDomains() == null || route.streamingDomains().isEmpty()) {
        errors.add(new ValidationError("streamingDomains is required for a dynamic route: " + route.name(),
            route.alias()));
        return;
      }
      route.streamingDomains().forEach(ref -> {
        // A null entry gets its own error, and the remaining entries are still checked.
        if (ref == null) {
          errors.add(new ValidationError("streamingDomains must not contain a null entry for dynamic route: "
              + route.name(), route.alias()));
          return;
        }
        validateStreamingDomainRef(route, ref, streamingDomainMap, errors);
      });
      return;
    }
    if (route.streamingDomain() == null) {
      errors.add(new ValidationError("streamingDomain is required for a static route: " + route.name(),
          route.alias()));
      return;
    }
    validateStreamingDomainRef(route, route.streamingDomain(), streamingDomainMap, errors);
  }

  /**
   * Validates that a {@link StreamingDomainRef} names a defined streaming domain, with a bootstrap-server id that
   * exists on it.
   */
  private void validateStreamingDomainRef(Route route,
                                          StreamingDomainRef ref,
                                          Map<String, StreamingDomain> streamingDomainMap,
                                          List<ValidationError> errors) {
    // An unknown domain stops here, so no bootstrap-server error is added on top of it.
    if (!streamingDomainMap.containsKey(ref.name())) {
      errors.add(new ValidationError("Streaming domain '" + ref.name() + "' does not exist",
          route.alias()));
      return;
    }

    StreamingDomain streamingDomain = streamingDomainMap.get(ref.name());
    List<BootstrapServer> bootstrapServers = streamingDomain.kafkaCluster().bootstrapServers();
    // The id must equal one server id exactly. A null id matches none and is reported as 'null'.
    if (bootstrapServers.stream().noneMatch(bs -> bs.id().equals(ref.bootstrapServerId()))) {
      errors.add(new ValidationError("Bootstrap server ID '" + ref.bootstrapServerId()
          + "' does not exist in streaming domain '" + ref.name() + "'",
          route.alias()));
    }
  }

  private void validateSecurityConfiguration(Route route, Map<String, SecretStore> secretStoreMap,
                                             List<ValidationError> errors) {
    // This map-based check runs only for swap auth of the legacy model. The typed clusterAuth and
    // clientAuth fields are checked separately in validateDynamicRouteSecurity.
    if (!(route.security() != null && route.security().auth().isSwap() && !route.security().hasTypedModel())) {
      return;
    }
    Map<String, Object> swapConfig = route.security().swapConfig();
    // ObjectUtils.isEmpty treats a null map and an empty map alike.
    if (ObjectUtils.isEmpty(swapConfig)) {
      errors.add(new ValidationError("Swap config is required for route security: "
          + route.name(), route.alias()));
      return;
    }
    // The secret-store check runs only when the clusterAuth leg reads as sasl or none, so a
    // malformed leg yields one error. The SCRAM and TLS checks still run either way.
    if (validateLegacyClusterAuthLeg(route, swapConfig, errors)) {
      validateSecretStoreReference(route, swapConfig, secretStoreMap, errors);
    }
    validateScramConfig(route, swapConfig, secretStoreMap, errors);
    validateTlsForAuthSwap(route, swapConfig, errors);
  }

  /**
   * Checks a legacy (non-dynamic) route's clusterAuth leg names a known auth type: SASL, or NONE written explicitly
   * as an empty map.
   */
  private boolean validateLegacyClusterAuthLeg(Route route, Map<String, Object> swapConfig, List<ValidationError> errors) {
    // Map.get returns null both for a missing key and for a key with no value, so a bare `none:`
    // fails. `none: {}` gives an empty, non-null map and passes. A clusterAuth that is not a map
    // also fails.
    boolean validLeg = swapConfig.get("clusterAuth") instanceof Map<?, ?> clusterAuth
        && (clusterAuth.get("sasl") != null || clusterAuth.get("none") != null);
    if (!validLeg) {
      errors.add(new ValidationError("swapConfig.clusterAuth must specify 'sasl' or 'none' (use `none: {}` for a NONE leg) for route: "
          + route.name(), route.alias()));
      return false;
    }
    return true;
  }

  private void validateScramConfig(Route route, Map<String, Object> swapConfig,
                                   Map<String, SecretStore> secretStoreMap, List<ValidationError> errors) {
    // Only a Boolean true for alterScramCredentials triggers the admin check below. A string
    // "true" or an absent flag does not.
    Map<String, Object> scram = ConfigUtil.getScramServerConfig(swapConfig);
    if (scram == null) {
      return;
    }
    Object scramStore = scram.get("secretStore");
    // A string store must name a defined store. A missing store is an error only when clusterAuth
    // is NONE.
    if (scramStore instanceof String storeRef && !secretStoreMap.containsKey(storeRef)) {
      errors.add(new ValidationError("Secret store does not exist for clientAuth.sasl.scram: " + storeRef,
          route.alias()));
    } else if (scramStore == null && ConfigUtil.isNoneClusterAuth(swapConfig)) {
      errors.add(new ValidationError("clientAuth.sasl.scram.secretStore is required for SCRAM clientAuth with a NONE clusterAuth for route: "
          + route.name(), route.alias()));
    }
    // alterScramCredentials needs admin credentials to connect with.
    if (Boolean.TRUE.equals(scram.get("alterScramCredentials")) && !hasAdminCredentials(scram)) {
      errors.add(new ValidationError("clientAuth.sasl.scram.alterScramCredentials requires"
          + " clientAuth.sasl.scram.admin with a username and password for route: " + route.name(),
          route.alias()));
    }
  }

  /** True when {@code admin} is present with a non-empty username and password. */
  private static boolean hasAdminCredentials(Map<String, Object> scram) {
    // A missing or non-map admin counts as absent. ObjectUtils.isEmpty rejects null and "", but a
    // whitespace-only username or password passes.
    if (scram.get("admin") instanceof Map<?, ?> admin) {
      return !ObjectUtils.isEmpty(admin.get("username"))
          && !ObjectUtils.isEmpty(admin.get("password"));
    }
    return false;
  }

  private void validateSecretStoreReference(Route route, Map<String, Object> swapConfig,
                                            Map<String, SecretStore> secretStoreMap,
                                            List<ValidationError> errors) {
    if (ConfigUtil.isNoneClusterAuth(swapConfig)) {
      // With NONE cluster auth the key must be absent. containsKey flags it even when its value is
      // null.
      if (swapConfig.containsKey("secretStore")) {
        errors.add(new ValidationError(
            "Secret store should not be specified for route with NONE cluster auth",
            route.alias()));
      }
      return;
    }
    // Any other cluster auth needs a non-null secretStore value, and its value, as text, must name
    // a defined store.
    if (swapConfig.get("secretStore") != null) {
      String secretStoreRef = swapConfig.get("secretStore").toString();
      if (!secretStoreMap.containsKey(secretStoreRef)) {
        errors.add(new ValidationError("Secret store does not exist for route security: "
            + secretStoreRef, route.alias()));
      }
    } else {
      errors.add(new ValidationError("Secret store reference is required in swap config for route: "
          + route.name(), route.alias()));
    }
  }

  private void validateTlsForAuthSwap(Route route, Map<String, Object> swapConfig,
                                      List<ValidationError> errors) {
    if (!(route.security().auth().isSwap() && !ObjectUtils.isEmpty(swapConfig))) {
      return;
    }
    // Presence of the key is enough here. Its value is inspected only when it is a map.
    if (!swapConfig.containsKey("clientAuth")) {
      errors.add(new ValidationError("clientAuth should be configured for auth swap for route: "
          + route.name(), route.alias()));
      return;
    }
    Object clientAuthObj = swapConfig.get("clientAuth");
    if (clientAuthObj instanceof Map<?, ?> clientAuthMap) {
      // A clientAuth carrying an ssl key requires a route-level security.ssl block. The ssl value
      // itself is not inspected.
      if (clientAuthMap.containsKey("ssl") && route.security().ssl() == null) {
        errors.add(new ValidationError(
            "route:" + route.name() + " should have security.ssl configured for ssl auth swap.",
            route.alias()));
      }
    }
  }

  /**
   * Validates the per-streaming-domain {@code security.clusterAuth} map and the top-level {@code security.clientAuth}.
   * Each {@code clusterAuth} entry must name a known streaming domain and be well formed; whether any bound leg swaps
   * or passes through then decides which {@code clientAuth} shapes are required or rejected.
   */
  private void validateDynamicRouteSecurity(Route route, Map<String, StreamingDomain> streamingDomainMap,
                                            Map<String, SecretStore> secretStoreMap, List<ValidationError> errors) {
    RouteSecurity security = route.security();
    if (security == null) {
      return;
    }
    if (security.clusterAuth() == null) {
      if (security.clientAuth() != null) {
        // A clientAuth with no clusterAuth at all is inert: every leg defaults to passthrough.
        LOGGER.warn("Route {}: clientAuth is set but clusterAuth is absent (legs default to passthrough).",
            route.name());
      }
      return;
    }

    Set<String> boundDomains = boundDomainNames(route);
    logUncoveredBoundDomains(route, security, boundDomains);
    boolean anySwap = false;
    // |= rather than || so every entry is validated even after a swap leg is found. Only bound
    // swap entries set anySwap, because validateClusterAuthEntry returns bound.
    for (Map.Entry<String, ClusterAuth> entry : security.clusterAuth().entrySet()) {
      anySwap |= validateClusterAuthEntry(route, entry.getKey(), entry.getValue(),
          boundDomains.contains(entry.getKey()), streamingDomainMap, secretStoreMap, errors);
    }
    // A bound domain without a clusterAuth entry, or with a non-swap entry, is a passthrough leg.
    boolean anyPassthrough = boundDomains.stream()
        .anyMatch(d -> security.clusterAuth().get(d) == null || !security.clusterAuth().get(d).auth().isSwap());
    // Example: bound {a, b} with clusterAuth {a: swap, c: swap} gives anySwap true from a and
    // anyPassthrough true from b. Unbound c affects neither flag. With no bound domains,
    // anyPassthrough is false.
    validateDynamicClientAuth(route, secretStoreMap, anySwap, anyPassthrough, errors);
  }

  /** Logs bound streaming domains the route's {@code clusterAuth} doesn't cover - they resolve to passthrough. */
  private void logUncoveredBoundDomains(Route route, RouteSecurity security, Set<String> boundDomains) {
    // Sorting gives the logged list a stable order.
    List<String> uncovered = boundDomains.stream()
        .filter(domain -> !security.clusterAuth().containsKey(domain))
        .sorted()
        .toList();
    if (!uncovered.isEmpty()) {
      LOGGER.info("Route {}: clusterAuth has no entry for bound streaming domain(s) {}; those legs default to"
              + " passthrough (configured entries: {}).",
          route.name(), uncovered, security.clusterAuth().keySet());
    }
  }

  /**
   * Validates one {@code clusterAuth} entry: its domain, its swap shape/mechanism, and its secret store or
   * double-authentication conflict.
   *
   * @return {@code true} if this leg is bound and swaps, which drives the required {@code clientAuth}.
   */
  private boolean validateClusterAuthEntry(Route route, String domainName, ClusterAuth domainAuth,
      boolean bound, Map<String, StreamingDomain> streamingDomainMap, Map<String, SecretStore> secretStoreMap,
      List<ValidationError> errors) {
    // An unknown domain is reported, but the entry is still checked, so its structure errors
    // appear as well.
    if (!streamingDomainMap.containsKey(domainName)) {
      errors.add(new ValidationError("clusterAuth references unknown streaming domain: " + domainName,
          route.alias()));
    }
    // Per-leg shape holds whether or not the domain binds, so malformed upstream auth is always rejected at validation.
    validateClusterAuthStructure(route, domainName, domainAuth, errors);
    // Passthrough legs never count toward anySwap, bound or not.
    if (!domainAuth.auth().isSwap()) {
      return false;
    }
    // This covers a sasl target and also a swap with neither target. In that case a secret store
    // is required on top of the structure error.
    if (domainAuth.none() == null) {
      validateSecretStoreExists(route, domainAuth.secretStore(), secretStoreMap, errors,
          "clusterAuth[" + domainName + "]");
      if (domainAuth.sasl() != null && SupportedSaslMechanism.isScram(domainAuth.sasl().mechanism())) {
        errors.add(new ValidationError("clusterAuth[" + domainName + "] 'swap' with 'sasl' does not support the SCRAM"
            + " mechanism (the gateway cannot act as a SCRAM client upstream); use PLAIN or OAUTHBEARER.", route.alias()));
      }
    } else if (bound && route.security().clientAuth() != null
        && route.security().clientAuth().none() != null) {
      // clientAuth is route-level (not per-domain), so this guards only bound legs.
      errors.add(new ValidationError("Both clientAuth and clusterAuth[" + domainName
          + "] are 'none'; use passthrough instead for route: " + route.name(), route.alias()));
    }
    // Returns bound even when this entry produced errors. An unbound swap leg never makes
    // clientAuth required.
    return bound;
  }

  /**
   * Enforces well-formed per-leg upstream authentication. A leg is {@code swap} or, when {@code auth} is omitted,
   * {@code passthrough}.
   *
   * <ul>
   *   <li>{@code swap} must name exactly one upstream target -- {@code sasl} <i>or</i> {@code none} -- and
   *       {@code none} must not also carry a {@code secretStore}.</li>
   *   <li>{@code passthrough} must not carry {@code none} or a {@code secretStore}, and a {@code sasl} on it may only
   *       use the OAUTHBEARER mechanism.</li>
   * </ul>
   */
  private void validateClusterAuthStructure(Route route, String domainName,
                                            ClusterAuth domainAuth, List<ValidationError> errors) {
    String context = "clusterAuth[" + domainName + "]";
    if (domainAuth.auth().isSwap()) {
      // Counting non-null targets catches both neither (0) and both (2) in one check.
      long targets = Stream.of(domainAuth.sasl(), domainAuth.none()).filter(Objects::nonNull).count();
      if (targets != 1) {
        errors.add(new ValidationError(context + " 'swap' must specify exactly one upstream target:"
            + " either 'sasl' or 'none'.", route.alias()));
      }
      if (domainAuth.none() != null && StringUtils.isNotBlank(domainAuth.secretStore())) {
        errors.add(new ValidationError(context + " 'swap' with 'none' uses no upstream credentials;"
            + " remove the 'secretStore'.", route.alias()));
      }
    } else {
      if (domainAuth.none() != null) {
        errors.add(new ValidationError(context + " 'none' selects swap to no upstream authentication, but this leg is"
            + " 'passthrough' (the default when 'auth' is omitted), which relays the client's authentication upstream."
            + " Declare 'auth: swap' explicitly, or remove 'none'.", route.alias()));
      }
      if (StringUtils.isNotBlank(domainAuth.secretStore())) {
        errors.add(new ValidationError(context + " 'secretStore' supplies the gateway's own upstream credentials, but"
            + " this leg is 'passthrough' (the default when 'auth' is omitted), which relays the client's"
            + " authentication upstream and uses no gateway credentials. Declare 'auth: swap' explicitly, or remove"
            + " the 'secretStore'.", route.alias()));
      }
      // A sasl without a mechanism is allowed on passthrough. The match ignores case, so
      // "oauthbearer" passes.
      if (domainAuth.sasl() != null && domainAuth.sasl().mechanism() != null
          && !"OAUTHBEARER".equalsIgnoreCase(domainAuth.sasl().mechanism())) {
        errors.add(new ValidationError(context + " 'passthrough' (the default when 'auth' is omitted) with 'sasl'"
            + " supports only the OAUTHBEARER mechanism, not '" + domainAuth.sasl().mechanism() + "'. Declare 'auth:"
            + " swap' to authenticate upstream with this mechanism instead.", route.alias()));
      }
    }
  }

  /**
   * Resolves whether the route's top-level {@code clientAuth} is required and, if present, that it fits the route's
   * legs and that its secret store resolves. A {@code clientAuth} on a route where no leg swaps is only logged.
   */
  private void validateDynamicClientAuth(Route route, Map<String, SecretStore> secretStoreMap,
                                         boolean anySwap, boolean anyPassthrough, List<ValidationError> errors) {
    ClientAuth clientAuth = route.security().clientAuth();
    // After this error the checks below still run with a null clientAuth, and each of them handles
    // null.
    if (anySwap && clientAuth == null) {
      errors.add(new ValidationError("clientAuth is required when any clusterAuth uses auth: swap for route: "
          + route.name(), route.alias()));
    }
    validateDynamicClientLegCompatibility(route, clientAuth, anyPassthrough, errors);
    validateOauthSettingsForClientAuth(route, clientAuth, anySwap, errors);
    // Not an error: a clientAuth on a route with only passthrough or unbound swap legs is logged
    // and kept.
    if (clientAuth != null && !anySwap) {
      LOGGER.warn("Route {}: clientAuth is set but no clusterAuth leg swaps; it will be ignored"
          + " (passthrough relays the client's SASL).", route.name());
    }
    if (clientAuth != null && clientAuth.isScram()) {
      // checked regardless of swap, so a bad secretStore is caught even when nothing swaps
      SecretStoreConfig scramStore = clientAuth.sasl().scram().secretStore();
      // A SCRAM clientAuth without a store arrives here as null and is reported as required.
      validateSecretStoreExists(route, scramStore == null ? null : scramStore.name(), secretStoreMap, errors,
          "clientAuth.sasl.scram");
    }
  }

  /**
   * Rejects client-auth shapes that cannot work on a route with a passthrough leg: mTLS ({@code ssl}) and SCRAM
   * client SASL.
   */
  private void validateDynamicClientLegCompatibility(Route route, ClientAuth clientAuth,
                                                     boolean anyPassthrough, List<ValidationError> errors) {
    if (clientAuth == null) {
      return;
    }
    // TLS terminates at the gateway, so mTLS relays nothing to a passthrough leg.
    if (anyPassthrough && clientAuth.ssl() != null) {
      errors.add(new ValidationError("clientAuth 'ssl' (mTLS) cannot be used on route: " + route.name()
          + " because it has a passthrough leg with nothing to relay (TLS terminates at the gateway);"
          + " use a SASL or none client identity, or make every leg swap.", route.alias()));
    }
    if (anyPassthrough && clientAuth.isScram()) {
      errors.add(new ValidationError("clientAuth 'sasl' with the SCRAM mechanism is not supported on dynamic route: "
          + route.name() + " because it has a passthrough leg (SCRAM's per-broker challenge cannot be relayed; a"
          + " SCRAM client requires a swap on every leg). Use PLAIN or OAUTHBEARER, or make every leg swap.",
          route.alias()));
    }
  }

  /**
   * For an OAUTHBEARER client SASL on a route where any leg swaps, both {@code oauth} and {@code jaasConfig} are
   * required.
   */
  private void validateOauthSettingsForClientAuth(Route route, ClientAuth clientAuth, boolean anySwap,
                                                  List<ValidationError> errors) {
    // Only OAUTHBEARER with at least one bound swap leg is checked. When no bound leg swaps, oauth
    // and jaasConfig are optional.
    if (!anySwap || clientAuth == null || clientAuth.sasl() == null
        || !SupportedSaslMechanism.isOauthBearer(clientAuth.sasl().mechanism())) {
      return;
    }
    // Each missing setting gets its own error, so both can be reported.
    if (clientAuth.sasl().oauth() == null) {
      errors.add(new ValidationError(
          "clientAuth.sasl.oauth is required for the OAUTHBEARER mechanism when any clusterAuth uses"
              + " auth: swap for route: " + route.name(), route.alias()));
    }
    if (clientAuth.sasl().jaasConfig() == null) {
      errors.add(new ValidationError(
          "clientAuth.sasl.jaasConfig is required for the OAUTHBEARER mechanism when any clusterAuth uses"
              + " auth: swap for route: " + route.name(), route.alias()));
    }
  }

  /** {@code secretStoreRef} is required (non-blank) and must name an existing secret store; {@code context} labels the error. */
  private void validateSecretStoreExists(Route route, String secretStoreRef,
                                         Map<String, SecretStore> secretStoreMap,
                                         List<ValidationError> errors, String context) {
    // Blank covers null, "" and whitespace-only values. All of these are reported as required
    // rather than as an unknown store.
    if (StringUtils.isBlank(secretStoreRef)) {
      errors.add(new ValidationError("Secret store is required for " + context, route.alias()));
      return;
    }
    // The name must match a defined store exactly, case included.
    if (!secretStoreMap.containsKey(secretStoreRef)) {
      errors.add(new ValidationError("Secret store does not exist for " + context + ": "
          + secretStoreRef, route.alias()));
    }
  }

  private void validateBrokerIdentificationStrategy(Route route, List<ValidationError> errors) {
    // Host strategy needs both a keystore and the placeholder. Each is reported independently.
    if (route.brokerIdentificationStrategy().isHostStrategy()) {
      if (route.security() == null || route.security().ssl() == null
          || route.security().ssl().keystore() == null) {
        errors.add(new ValidationError("SSL keystore must be defined for host identification strategy.",
            route.alias()));
      }
      // The placeholder must appear literally: "$(nodeId)-broker" passes, "${nodeId}-broker" does
      // not.
      if (!route.brokerIdentificationStrategy().pattern().contains("$(nodeId)")) {
        errors.add(new ValidationError("Broker identification pattern must contain $(nodeId) for host strategy.",
            route.alias()));
      }
    } else if (!StringUtils.isEmpty(route.brokerIdentificationStrategy().pattern())) {
      // For other strategies the pattern is optional. A non-empty one is rejected for any ':', so
      // "broker-$(nodeId):9092" fails.
      String pattern = route.brokerIdentificationStrategy().pattern();
      if (pattern.contains(":")) {
        errors.add(new ValidationError("Broker identification pattern must not "
            + "contain a port specifier for port strategy.", route.alias()));
      }
    }
  }
}
