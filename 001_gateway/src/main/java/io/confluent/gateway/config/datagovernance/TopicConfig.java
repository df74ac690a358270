package io.confluent.gateway.config.datagovernance;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.common.schemavalidation.ActionOnFailure;

import lombok.Builder;

/**
 * A per-topic data governance override. Only {@code name} is required, but the entry must
 * override at least one of {@code key}, {@code value} or {@code actionOnFailure}.
 */
@Builder
public record TopicConfig(
    @JsonProperty("name") String name,
    @JsonProperty("key") RecordPartConfig key,
    @JsonProperty("value") RecordPartConfig value,
    @JsonProperty("actionOnFailure") ActionOnFailure actionOnFailure) {

  /**
   * The name is trimmed before it is stored and before it appears in the override error, so "
   * orders " is kept as "orders". A whitespace-only name is rejected by the blank check first.
   */
  public TopicConfig(
      @JsonProperty("name") String name,
      @JsonProperty("key") RecordPartConfig key,
      @JsonProperty("value") RecordPartConfig value,
      @JsonProperty("actionOnFailure") ActionOnFailure actionOnFailure) {
    if (name == null || name.isBlank()) {
      throw new GatewayConfigParseException("dataGovernance.topics[].name is required");
    }
    name = name.trim();
    // An empty key or value part counts as no override. An entry whose parts are empty and which
    // has no actionOnFailure is rejected.
    if (noOverride(key) && noOverride(value) && actionOnFailure == null) {
      throw new GatewayConfigParseException("dataGovernance.topics[name=" + name
          + "] must override at least one of key, value, or actionOnFailure");
    }
    this.name = name;
    this.key = key;
    this.value = value;
    this.actionOnFailure = actionOnFailure;
  }

  /** Whether the given part is absent or empty. */
  private static boolean noOverride(RecordPartConfig part) {
    return part == null || part.isEmpty();
  }

  /**
   * Whether this entry enables its key or value part.
   */
  public boolean overridesRootPolicy() {
    // False for an entry that only sets actionOnFailure, or whose parts are present but not
    // enabled.
    return (key != null && key.isEnabled()) || (value != null && value.isEnabled());
  }
}
