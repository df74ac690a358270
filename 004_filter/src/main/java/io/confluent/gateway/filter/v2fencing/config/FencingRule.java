package io.confluent.gateway.filter.v2fencing.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Builder;

/**
 * A single fencing rule that matches on traffic type, explicit topic names,
 * and/or topic patterns. At least one of these must be set.
 */
@Builder
public record FencingRule(
    @JsonProperty("trafficType")
    TrafficType trafficType,

    @JsonProperty("topics")
    List<String> topics,

    @JsonProperty("topicPatterns")
    List<String> topicPatterns,

    @JsonProperty("blocked")
    boolean blocked
) {

  /**
   * Null lists become empty, unmodifiable copies. List.copyOf throws on null entries.
   */
  public FencingRule {
    topics = topics == null ? List.of() : List.copyOf(topics);
    topicPatterns = topicPatterns == null ? List.of() : List.copyOf(topicPatterns);
    // A rule with no trafficType and empty topics and topicPatterns would select nothing, so it is
    // rejected.
    if (trafficType == null && topics.isEmpty() && topicPatterns.isEmpty()) {
      throw new IllegalArgumentException(
          "rule needs at least one of trafficType, topics, topicPatterns");
    }
  }
}
