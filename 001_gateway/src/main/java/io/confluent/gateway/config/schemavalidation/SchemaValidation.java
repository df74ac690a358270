/*
 * Holds the global schema validation settings that Jackson binds from JSON, plus a list of
 * per-topic entries. The compact constructor replaces each absent collection with an empty one and
 * each absent level or strategy with its DEFAULT constant, so readers need no null checks. Only
 * context can stay null.
 */
package io.confluent.gateway.config.schemavalidation;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.schemavalidation.SubjectNameStrategy;
import io.confluent.gateway.common.schemavalidation.ValidationLevel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Builder;

/**
 * Global schema validation configuration settings.
 */
@Builder
public record SchemaValidation(
    @JsonProperty("schemaRegistryUrls") List<String> schemaRegistryUrls,
    @JsonProperty("schemaRegistryConfigs") Map<String, Object> schemaRegistryConfigs,
    @JsonProperty("keyValidationLevel") ValidationLevel keyValidationLevel,
    @JsonProperty("valueValidationLevel") ValidationLevel valueValidationLevel,
    @JsonProperty("keySubjectNameStrategy") SubjectNameStrategy keySubjectNameStrategy,
    @JsonProperty("valueSubjectNameStrategy") SubjectNameStrategy valueSubjectNameStrategy,
    @JsonProperty("context") String context,
    @JsonProperty("topics") List<TopicConfig> topics
){

  /**
   * Both Jackson and the Lombok builder go through this constructor, so a field left out of the
   * builder gets the same default as a missing JSON property.
   */
  public SchemaValidation {
    // The empty defaults are immutable, so adding to these lists or this map later throws
    // UnsupportedOperationException.
    if (schemaRegistryUrls == null) {
      schemaRegistryUrls = Collections.emptyList();
    }
    if (schemaRegistryConfigs == null) {
      schemaRegistryConfigs = Collections.emptyMap();
    }
    // Key and value levels default separately, so setting only valueValidationLevel leaves the key
    // level at DEFAULT.
    if (keyValidationLevel == null) {
      keyValidationLevel = ValidationLevel.DEFAULT;
    }
    if (valueValidationLevel == null) {
      valueValidationLevel = ValidationLevel.DEFAULT;
    }
    if (keySubjectNameStrategy == null) {
      keySubjectNameStrategy = SubjectNameStrategy.DEFAULT;
    }
    if (valueSubjectNameStrategy == null) {
      valueSubjectNameStrategy = SubjectNameStrategy.DEFAULT;
    }
    // A missing topics property gives an empty list rather than null, so looping over it simply
    // does nothing.
    if (topics == null) {
      topics = Collections.emptyList();
    }
  }
}
