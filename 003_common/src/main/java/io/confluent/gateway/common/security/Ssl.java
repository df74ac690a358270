/*
 * Holds the SSL principal mapping rules string, bound from JSON configuration.
 */
package io.confluent.gateway.common.security;

import com.fasterxml.jackson.annotation.JsonProperty;

public record Ssl(@JsonProperty String principalMappingRules) {
}
