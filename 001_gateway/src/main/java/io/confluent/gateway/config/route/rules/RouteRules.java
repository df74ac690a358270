package io.confluent.gateway.config.route.rules;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Builder;

/**
 * Root of the {@code rules} document.
 *
 * <ul>
 *   <li>{@code routing} — streaming-domain conditions and coordination wiring.
 *   <li>{@code fencing} — block rules; defaults to empty.
 * </ul>
 * Field names match the JSON keys.
 */
@Builder
public record RouteRules(@JsonProperty("routing") RoutingRules routing,
                          @JsonProperty("fencing") List<FencingRule> fencing) {

  public RouteRules {
    // Only fencing is defaulted. A missing routing section stays null.
    fencing = (fencing == null) ? List.of() : fencing;
  }
}
