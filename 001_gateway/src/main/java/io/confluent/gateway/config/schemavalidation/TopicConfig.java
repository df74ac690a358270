package io.confluent.gateway.config.schemavalidation;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.schemavalidation.SubjectNameStrategy;
import io.confluent.gateway.common.schemavalidation.ValidationLevel;

import lombok.NonNull;

/**
 * Configuration for a specific topic.
 */
public record TopicConfig(
    @NonNull @JsonProperty("name") String name,
    @JsonProperty("route") String route,
    @JsonProperty("keyValidationLevel") ValidationLevel keyValidationLevel,
    @JsonProperty("valueValidationLevel") ValidationLevel valueValidationLevel,
    @JsonProperty("keySubjectNameStrategy") SubjectNameStrategy keySubjectNameStrategy,
    @JsonProperty("valueSubjectNameStrategy") SubjectNameStrategy valueSubjectNameStrategy,
    @JsonProperty("context") String context
){

}
