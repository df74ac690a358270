package io.confluent.gateway.filter.v2fencing.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Builder;

/**
 * Configuration POJO for the v2 traffic fencing filter, holding its list of fencing rules.
 */
@Builder
public record FencingFilterV2Config(
    @JsonProperty("rules")
    List<FencingRule> rules
) {

  /**
   * A null rule list becomes empty. List.copyOf makes an unmodifiable copy and rejects null
   * entries.
   */
  public FencingFilterV2Config {
    rules = rules == null ? List.of() : List.copyOf(rules);
  }
}
