package io.confluent.gateway.filter.authswap.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

/**
 * SSL configuration for the filter.
 * @param principalMappingRules Principal mapping rules, or
 *   `DEFAULT` (use Kafka's default).
 *   Examples:
 *   - `DEFAULT`
 *   - `RULE:^CN=(.*),OU=ServiceUsers.*$/$1@example.com/, DEFAULT`
 */
public record Ssl(
        @JsonProperty(required = true) String principalMappingRules
) {
    private static final String DEFAULT_PRINCIPAL_MAPPING_RULES = "DEFAULT";

    /**
     * Validate principal mapping.
     */
    public Ssl {
        // Null, empty and whitespace-only values are rejected, and with IllegalArgumentException
        // rather than PluginConfigurationException.
        if (StringUtils.isBlank(principalMappingRules)) {
            throw new IllegalArgumentException("principalMappingRules cannot be null or empty");
        }
        // Only a whole value is normalized. For example, "default" becomes "DEFAULT", but a rule
        // list ending in "default" is kept as written.
        if (principalMappingRules.equalsIgnoreCase(DEFAULT_PRINCIPAL_MAPPING_RULES)) {
            principalMappingRules = DEFAULT_PRINCIPAL_MAPPING_RULES;
        }
    }
}
