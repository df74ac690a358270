/*
 * Holds the filter-wide schema validation settings, bound from JSON by property name or built
 * through the Lombok builder, together with per-topic settings. The compact constructor replaces
 * missing lists, the map, validation levels and subject name strategies with defaults, so readers
 * of those components need no null checks, while context, route and actionOnFailure stay null when
 * absent.
 */
package io.confluent.gateway.filter.schemavalidation.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.schemavalidation.ActionOnFailure;
import io.confluent.gateway.common.schemavalidation.SubjectNameStrategy;
import io.confluent.gateway.common.schemavalidation.ValidationLevel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Builder;

/**
 * Global configuration for the Schema Validation Filter.
 */
@Builder(toBuilder = true)
public record SchemaValidationFilterConfig(
    @JsonProperty("schemaRegistryUrls")
    List<String> schemaRegistryUrls,
    @JsonProperty("schemaRegistryConfigs")
    Map<String, Object> schemaRegistryConfigs,
    @JsonProperty("keyValidationLevel")
    ValidationLevel keyValidationLevel,
    @JsonProperty("valueValidationLevel")
    ValidationLevel valueValidationLevel,
    @JsonProperty("keySubjectNameStrategy")
    SubjectNameStrategy keySubjectNameStrategy,
    @JsonProperty("valueSubjectNameStrategy")
    SubjectNameStrategy valueSubjectNameStrategy,
    @JsonProperty("context")
    String context,
    @JsonProperty("topics")
    List<TopicConfig> topics,
    @JsonProperty("route")
    String route,
    @JsonProperty("actionOnFailure")
    ActionOnFailure actionOnFailure) {

  /**
   * Runs on every construction, including builder and toBuilder results, because the builder's
   * build method calls this canonical constructor.
   */
  public SchemaValidationFilterConfig {
    if (schemaRegistryUrls == null)
      schemaRegistryUrls = Collections.emptyList();
    if (schemaRegistryConfigs == null)
      schemaRegistryConfigs = Collections.emptyMap();
    // A level left unset falls back to NONE.
    if (keyValidationLevel == null)
      keyValidationLevel = ValidationLevel.NONE;
    if (valueValidationLevel == null)
      valueValidationLevel = ValidationLevel.NONE;
    // An unset strategy defaults to TOPIC.
    if (keySubjectNameStrategy == null)
      keySubjectNameStrategy = SubjectNameStrategy.TOPIC;
    if (valueSubjectNameStrategy == null)
      valueSubjectNameStrategy = SubjectNameStrategy.TOPIC;
    // An empty list means no per-topic overrides.
    if (topics == null)
      topics = Collections.emptyList();
  }
}
