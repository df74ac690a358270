/*
 * Holds the schema-validation settings: registry URLs and client configs, key and value switches,
 * a failure action, a context and per-topic overrides. The explicit canonical constructor serves
 * Jackson and the builder alike, so every instance has passed its checks and carries key and value
 * parts with a subject name strategy set. isEnabled then reports whether governance applies at
 * root or topic level.
 */
package io.confluent.gateway.config.datagovernance;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.common.schemavalidation.ActionOnFailure;
import io.confluent.gateway.common.schemavalidation.SubjectNameStrategy;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Builder;

@Builder
public record DataGovernance(
        @JsonProperty("schemaRegistryUrls")
        List<String> schemaRegistryUrls,
        @JsonProperty("schemaRegistryConfigs")
        Map<String, Object> schemaRegistryConfigs,
        @JsonProperty("key")
        RecordPartConfig key,
        @JsonProperty("value")
        RecordPartConfig value,
        @JsonProperty("actionOnFailure")
        ActionOnFailure actionOnFailure,
        @JsonProperty("context")
        String context,
        @JsonProperty("topics")
        List<TopicConfig> topics
) {

    /**
     * A list of 17 URLs is rejected; 16 is accepted.
     */
    private static final int MAX_SCHEMA_REGISTRY_URLS = 16;

    /**
     * Canonical constructor — validates and normalizes inputs.
     * <ul>
     *   <li>URLs must be non-empty and at most {@value #MAX_SCHEMA_REGISTRY_URLS} entries,
     *       each a valid {@code http://} or {@code https://} URL.
     *   <li>Topic names must be unique within the list.
     *   <li>Strategy is always non-null after normalization; config that omits
     *       {@code subjectNameStrategy} defaults to {@link SubjectNameStrategy#DEFAULT}.
     *   <li>{@link #schemaRegistryConfigs} and {@link #topics} are never null.
     * </ul>
     */
    public DataGovernance(
            @JsonProperty("schemaRegistryUrls") List<String> schemaRegistryUrls,
            @JsonProperty("schemaRegistryConfigs") Map<String, Object> schemaRegistryConfigs,
            @JsonProperty("key") RecordPartConfig key,
            @JsonProperty("value") RecordPartConfig value,
            @JsonProperty("actionOnFailure") ActionOnFailure actionOnFailure,
            @JsonProperty("context") String context,
            @JsonProperty("topics") List<TopicConfig> topics) {
        // Null defaults are applied before validation so validateUniqueTopicNames can iterate
        // topics without a null check, and later stream calls over topics are safe.
        schemaRegistryConfigs = Objects.requireNonNullElse(schemaRegistryConfigs, Collections.emptyMap());
        topics = Objects.requireNonNullElse(topics, Collections.emptyList());
        // Key and value parts must both be present with an explicit enabled flag; a part given
        // only a subjectNameStrategy fails here.
        if (key == null || value == null) {
            throw new GatewayConfigParseException(
                    "dataGovernance.key and dataGovernance.value are required");
        }
        if (key.enabled() == null || value.enabled() == null) {
            throw new GatewayConfigParseException(
                    "dataGovernance.key.enabled and dataGovernance.value.enabled are required");
        }

        validateSchemaRegistryUrls(schemaRegistryUrls);
        validateUniqueTopicNames(topics);

        // Runs after validation, replacing a part that lacks a strategy with a copy that keeps its
        // enabled flag.
        key = withStrategyDefault(key);
        value = withStrategyDefault(value);

        // An explicit canonical record constructor must assign each field itself; the normalised
        // locals are stored, not the raw arguments.
        this.schemaRegistryUrls = schemaRegistryUrls;
        this.schemaRegistryConfigs = schemaRegistryConfigs;
        this.key = key;
        this.value = value;
        this.actionOnFailure = actionOnFailure;
        this.context = context;
        this.topics = topics;
    }

    /**
     * True if either record part is switched on or any topic overrides the root policy, so a
     * config with key and value disabled can still be active through a single topic.
     */
    public boolean isEnabled() {
        return key.isEnabled() || value.isEnabled() || anyTopicEnablesGovernance();
    }

    private boolean anyTopicEnablesGovernance() {
        return topics.stream().anyMatch(TopicConfig::overridesRootPolicy);
    }

    /**
     * Checks run in order of presence, count, then each URL, so the first bad URL in the list is
     * the one reported.
     */
    private static void validateSchemaRegistryUrls(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            throw new GatewayConfigParseException(
                    "dataGovernance.schemaRegistryUrls must contain at least one URL");
        }
        if (urls.size() > MAX_SCHEMA_REGISTRY_URLS) {
            throw new GatewayConfigParseException(String.format(
                    "dataGovernance.schemaRegistryUrls must not contain more than %d URLs",
                    MAX_SCHEMA_REGISTRY_URLS));
        }
        for (String url : urls) {
            if (!isValidHttpUrl(url)) {
                throw new GatewayConfigParseException(
                        "dataGovernance.schemaRegistryUrls contains an invalid URL: " + url
                                + " (each must be a valid http:// or https:// endpoint)");
            }
        }
    }

    private static boolean isValidHttpUrl(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * seen detects repeats while the LinkedHashSet reports each duplicated name once in
     * first-repeat order, e.g. topics [a, b, a, b, a] give "a, b".
     */
    private static void validateUniqueTopicNames(List<TopicConfig> topics) {
        Set<String> seen = new HashSet<>();
        Set<String> duplicates = new LinkedHashSet<>();
        for (TopicConfig topic : topics) {
            if (!seen.add(topic.name())) {
                duplicates.add(topic.name());
            }
        }
        if (!duplicates.isEmpty()) {
            throw new GatewayConfigParseException(
                    "dataGovernance.topics has duplicate topic names: "
                            + String.join(", ", duplicates));
        }
    }

    /**
     * Rebuilds the part with SubjectNameStrategy.DEFAULT only when no strategy was given; a part
     * that already has one is returned as is.
     */
    private static RecordPartConfig withStrategyDefault(RecordPartConfig part) {
        if (part.subjectNameStrategy() != null) {
            return part;
        }
        return RecordPartConfig.builder()
                .enabled(part.enabled())
                .subjectNameStrategy(SubjectNameStrategy.DEFAULT)
                .build();
    }
}
