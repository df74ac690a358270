/*
 * Validates each fencing rule as it is built, by Jackson or the builder, so bad config fails at
 * parse time. The compact constructor rejects a missing blocked flag, turns null topic lists into
 * empty lists, rejects null entries, forbids topics on TRANSACTION rules, then compiles every
 * pattern.
 */
package io.confluent.gateway.config.route.rules;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.Builder;

/**
 * Fencing rule: blocks (or allows) a {@link TrafficType} for the matched topics. {@code blocked} is
 * required; {@code topics} and {@code topicPatterns} default to empty.
 */
@Builder
public record FencingRule(@JsonProperty("trafficType") TrafficType trafficType,
                           @JsonProperty("topics") List<String> topics,
                           @JsonProperty("topicPatterns") List<String> topicPatterns,
                           @JsonProperty("blocked") Boolean blocked) {

  public FencingRule {
    // blocked is a boxed Boolean, so an absent key arrives as null and can be rejected here.
    if (blocked == null) {
      throw new GatewayConfigParseException("rules.fencing[].blocked is required");
    }
    // Defaulting first lets the null-entry stream checks below run without their own null guard.
    topics = (topics == null) ? List.of() : topics;
    topicPatterns = (topicPatterns == null) ? List.of() : topicPatterns;
    if (topics.stream().anyMatch(Objects::isNull)) {
      throw new GatewayConfigParseException("rules.fencing[].topics must not contain a null entry");
    }
    if (topicPatterns.stream().anyMatch(Objects::isNull)) {
      throw new GatewayConfigParseException("rules.fencing[].topicPatterns must not contain a null entry");
    }
    // TRANSACTION fencing is type-based only, so a transaction rule must not name topics.
    if (trafficType == TrafficType.TRANSACTION && (!topics.isEmpty() || !topicPatterns.isEmpty())) {
      throw new GatewayConfigParseException(
          "rules.fencing rule with trafficType=TRANSACTION must not set topics or topicPatterns");
    }
    // This runs last, so a TRANSACTION rule that also has patterns gets the TRANSACTION error, not
    // a regex error.
    validatePatterns(topicPatterns);
  }

  private static void validatePatterns(List<String> patterns) {
    for (String p : patterns) {
      try {
        // The compiled Pattern is thrown away; compiling only proves the syntax.
        Pattern.compile(p);
      } catch (PatternSyntaxException e) {
        throw new GatewayConfigParseException("invalid topicPattern '" + e.getPattern() + "'", e);
      }
    }
  }
}
