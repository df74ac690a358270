package io.confluent.gateway.config.policies;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.config.datagovernance.DataGovernance;

import lombok.Builder;

/**
 * Policies. Currently this holds only data governance.
 */
@Builder
public record Policies(
    @JsonProperty("dataGovernance") DataGovernance dataGovernance) {
}
