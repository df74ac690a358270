package io.confluent.gateway.config.route;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.common.record.Aliasable;
import io.confluent.gateway.common.util.HostPortValidator;
import io.confluent.gateway.config.route.rules.RouteRules;
import io.confluent.gateway.config.route.security.RouteSecurity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Route configuration.
 *
 * @param name      The route name.
 * @param endpoint  The logical endpoint. This is the name a client will dial to bootstrap. Must
 *                  be in {host}:{port} format.
 * @param mode      The route mode (static or dynamic).
 * @param streamingDomain The streaming domain (static mode only).
 * @param streamingDomains The streaming domains (dynamic mode only).
 * @param rules     The set of rules to apply for this route
 * @param brokerIdentificationStrategy The broker identification strategy.
 * @param security  Security settings for this route
 * @param fence     The fence config
 * @param logNetwork Flag to log network buffers.
 * @param logFrames Flag to log frames.
 */
@Builder
public record Route(
    @JsonProperty(required = true) @NonNull String name,
    @JsonProperty(required = true) @NonNull String endpoint,
    @JsonProperty RouteMode mode,
    @JsonProperty StreamingDomainRef streamingDomain,
    @JsonProperty List<StreamingDomainRef> streamingDomains,
    @JsonProperty RouteRules rules,
    @JsonProperty BrokerIdentificationStrategy brokerIdentificationStrategy,
    @JsonProperty RouteSecurity security,
    @JsonProperty FencingConfig fence,
    @JsonProperty boolean logNetwork,
    @JsonProperty boolean logFrames
) implements Aliasable {

  /**
   * Builder configured w/ defaults and validation.
   *
   * @param route Route settings to build.
   * @return A new route.
   */
  public static Route withDefaults(Route route) {
    // Validate name and endpoint
    if (StringUtils.isBlank(route.name())) {
      throw new GatewayConfigParseException("Route name cannot be blank");
    }

    if (StringUtils.isBlank(route.endpoint())) {
      throw new GatewayConfigParseException("Route endpoint cannot be blank");
    }

    // Only the space character is checked. All-blank names were already rejected above.
    if (route.name().contains(" ")) {
      throw new GatewayConfigParseException("Route name must not contain whitespace(s)");
    }

    // Validate host:port format
    try {
      // Validator failures are rethrown as config parse errors, keeping the original exception as
      // the cause.
      HostPortValidator.validate(route.endpoint());
    } catch (IllegalArgumentException e) {
      throw new GatewayConfigParseException(
          "Invalid endpoint format: " + route.endpoint() + ". Expected format is {host}:{port}", e);
    }

    // Resolve the route mode from the declared mode and the streaming domain shape
    RouteMode inferredMode = resolveMode(route);

    // A static route carries no streaming domain list.
    List<StreamingDomainRef> streamingDomains = List.of();

    // For a dynamic route, validate the streaming domains list and keep it
    if (inferredMode == RouteMode.DYNAMIC) {
      // Null entries and duplicate names are rejected before the list is kept.
      validateDynamicStreamingDomains(route);
      streamingDomains = route.streamingDomains();
    }

    // The rebuilt route always has a resolved mode, a non-null domain list, a broker
    // identification strategy (PORT when absent) and security settings. Rules and fence are copied
    // as given and may be null.
    return Route.builder()
        .name(route.name())
        .endpoint(route.endpoint())
        .mode(inferredMode)
        .streamingDomain(route.streamingDomain())
        .streamingDomains(streamingDomains)
        .rules(route.rules())
        .brokerIdentificationStrategy(route.brokerIdentificationStrategy() != null
            ? route.brokerIdentificationStrategy()
            : BrokerIdentificationStrategy.DEFAULT
        )
        .security(route.security() == null ? RouteSecurity.builder().build() : route.security())
        .fence(route.fence())
        .logNetwork(route.logNetwork())
        .logFrames(route.logFrames())
        .build();
  }

  // Resolves the route mode and enforces the singular/plural streaming-domain shape matches it:
  //   streamingDomain (single)   -> STATIC  (must NOT declare streamingDomains)
  //   streamingDomains (list)    -> DYNAMIC (must NOT declare streamingDomain)
  private static RouteMode resolveMode(Route route) {
    boolean hasStreamingDomain = route.streamingDomain() != null;
    // An empty list counts as absent, so "streamingDomains: []" with mode DYNAMIC fails as
    // missing.
    boolean hasStreamingDomains = route.streamingDomains() != null
        && !route.streamingDomains().isEmpty();
    RouteMode declared = route.mode();

    // Both forms together are rejected before the declared mode is looked at.
    if (hasStreamingDomain && hasStreamingDomains) {
      throw new GatewayConfigParseException("streamingDomain and streamingDomains are "
          + "mutually exclusive; remove one: " + route.name());
    }

    // A null or STATIC declared mode is accepted here, and the mode becomes STATIC.
    if (hasStreamingDomain) {
      if (declared == RouteMode.DYNAMIC) {
        throw new GatewayConfigParseException("streamingDomain must not be set for a dynamic "
            + "route (mode=DYNAMIC); use streamingDomains: " + route.name());
      }
      return RouteMode.STATIC;
    }

    // A null or DYNAMIC declared mode is accepted here, and the mode becomes DYNAMIC.
    if (hasStreamingDomains) {
      if (declared == RouteMode.STATIC) {
        throw new GatewayConfigParseException("streamingDomains must not be set for a static "
            + "route (mode=STATIC); use streamingDomain: " + route.name());
      }
      return RouteMode.DYNAMIC;
    }

    // No domain is declared. The error names whichever form the declared mode needs.
    if (declared == RouteMode.STATIC) {
      throw new GatewayConfigParseException("streamingDomain is required for a static route "
          + "(mode=STATIC): " + route.name());
    }
    if (declared == RouteMode.DYNAMIC) {
      throw new GatewayConfigParseException("streamingDomains is required for a dynamic route "
          + "(mode=DYNAMIC): " + route.name());
    }
    // Neither a mode nor a domain is given, so there is nothing to infer the mode from.
    throw new GatewayConfigParseException("Either streamingDomain or streamingDomains is "
        + "required: " + route.name());
  }

  // Structural checks for a dynamic route's streaming domains: no null entries and no
  // duplicate bindings.
  private static void validateDynamicStreamingDomains(Route route) {
    // Names are compared exactly. Because a HashSet holds one null, a second ref with a null name
    // is reported as a duplicate.
    Set<String> boundDomainNames = new HashSet<>();
    for (StreamingDomainRef ref : route.streamingDomains()) {
      if (ref == null) {
        throw new GatewayConfigParseException("streamingDomains must not contain a null entry "
            + "(route: " + route.name() + ")");
      }
      // A streaming domain may be bound to a given route a single time. Two refs with the same name
      // will not be allowed.
      if (!boundDomainNames.add(ref.name())) {
        throw new GatewayConfigParseException("streamingDomains must not bind the same streaming "
            + "domain more than once: " + ref.name() + " (route: " + route.name() + ")");
      }
    }
  }

  /**
   * Whether this is a dynamic endpoint.
   *
   * @return The asserted mode.
   */
  public boolean isDynamic() {
    // A route built without withDefaults may have a null mode, which counts as not dynamic.
    return mode == RouteMode.DYNAMIC;
  }

  /**
   * Whether this is a static endpoint.
   *
   * @return The negated asserted mode.
   */
  public boolean isStatic() {
    // Any mode other than DYNAMIC, including null, is reported as static.
    return !isDynamic();
  }

  @Override
  public String alias() {
    // For example, a route named "east" has the alias "Route:east".
    return "Route:" + name;
  }
}
