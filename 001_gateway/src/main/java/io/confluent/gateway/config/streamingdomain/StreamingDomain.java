/*
 * Models a streaming domain; withDefaults trims and checks its name, fills a missing type with
 * DEFAULT, and hands the trimmed name to KafkaCluster.withDefaults as the cluster's namespace. The
 * constructor itself adds no checks, so validation happens in withDefaults.
 */
package io.confluent.gateway.config.streamingdomain;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public record StreamingDomain(
        @JsonProperty(value = "name", required = true) @NonNull String name,
        @JsonProperty StreamingDomainType type,
        @JsonProperty(value = "kafkaCluster", required = true) @NonNull KafkaCluster kafkaCluster) {

    /**
     * One alphanumeric first character followed by at most 62 of alphanumeric, underscore or
     * hyphen, so "a" and 63-character names match and a 64-character name fails.
     */
    private static final Pattern VALID_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9_-]{0,62}$");

    /**
     * Configuration for a streaming domain.
     */
    public StreamingDomain {
    }

    public static StreamingDomain withDefaults(StreamingDomain streamingDomain) {
        if (StringUtils.isBlank(streamingDomain.name())) {
            throw new GatewayConfigParseException("StreamingDomain name cannot be null or empty");
        }

        // Matching the trimmed name lets " orders " pass as "orders", and that trimmed form is
        // what is stored and used as the namespace.
        String trimmedName = streamingDomain.name().trim();
        if (!VALID_NAME_PATTERN.matcher(trimmedName).matches()) {
            throw new GatewayConfigParseException(
                    "StreamingDomain name '" + trimmedName + "' is invalid. " +
                            "Must be 1-63 characters, start/end with alphanumeric, contain only alphanumeric, hyphens, and underscores");
        }

        return new StreamingDomain(trimmedName,
                streamingDomain.type() != null ? streamingDomain.type() : StreamingDomainType.DEFAULT,
                KafkaCluster.withDefaults(streamingDomain.kafkaCluster(), trimmedName));
    }

    @Override
    @NonNull
    public String toString() {
        // Shows only the cluster's name, not its servers.
        return "StreamingDomain[name='" + name + "', kafkaCluster=" + kafkaCluster.name() + "]";
    }
}
