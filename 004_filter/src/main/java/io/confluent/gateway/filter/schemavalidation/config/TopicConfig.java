package io.confluent.gateway.filter.schemavalidation.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.schemavalidation.ActionOnFailure;
import io.confluent.gateway.common.schemavalidation.SubjectNameStrategy;
import io.confluent.gateway.common.schemavalidation.ValidationLevel;

import lombok.Builder;

/**
 * Configuration for a specific topic.
 */
@Builder(toBuilder = true)
public record TopicConfig(
    @JsonProperty("name")
    String name,
    @JsonProperty("route")
    String route,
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
    @JsonProperty("actionOnFailure")
    ActionOnFailure actionOnFailure) {
}
