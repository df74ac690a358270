/*
 * Settings for one side of a record, key or value: whether validation is on and which subject name
 * strategy applies.
 */
package io.confluent.gateway.config.datagovernance;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.schemavalidation.SubjectNameStrategy;

import lombok.Builder;

@Builder
public record RecordPartConfig(
        @JsonProperty("enabled")
        Boolean enabled,
        @JsonProperty("subjectNameStrategy")
        SubjectNameStrategy subjectNameStrategy
) {
    /**
     * A null enabled reads as off.
     */
    public boolean isEnabled() {
        return Boolean.TRUE.equals(enabled);
    }

    public boolean isEmpty() {
        return enabled == null && subjectNameStrategy == null;
    }
}
