package io.confluent.gateway.config.route.rules;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

/**
 * Routing section of the rules document — the streaming-domain conditions and coordination wiring.
 *
 * <p>The topic -> streaming-domain rules ({@code conditions}) may be supplied either inline or via a
 * standalone file ({@code conditionsFile}), but not both.
 */
@Builder
public record RoutingRules(@JsonProperty("coordination") Coordination coordination,
                            @JsonProperty("conditions") List<Condition> conditions,
                            @JsonProperty("conditionsFile") String conditionsFile,
                            @JsonProperty("default") String defaultStreamingDomain,
                            @JsonProperty("crossClusterValidation") CrossClusterValidation crossClusterValidation,
                            @JsonProperty("keepAlive") KeepAlive keepAlive) {

  /**
   * Deserialising this record can do file I/O, because resolveConditions may load conditionsFile.
   * Any failure there aborts the whole parse.
   */
  public RoutingRules {
    if (coordination == null) {
      throw new GatewayConfigParseException("rules.routing.coordination is required");
    }
    conditions = resolveConditions(conditions, conditionsFile);
    // After construction, conditionsFile is always null and conditions is always non-null.
    // Equality and serialisation reflect only the resolved list.
    conditionsFile = null; // consumed — the loaded conditions replace the file reference
    // A blank default is normalised to null, so callers only need a null check.
    defaultStreamingDomain = StringUtils.isBlank(defaultStreamingDomain) ? null : defaultStreamingDomain;
    crossClusterValidation =
        (crossClusterValidation == null) ? CrossClusterValidation.DEFAULT : crossClusterValidation;
  }

  // Resolves the effective conditions from ONE source: loaded from conditionsFile when set, else the
  // inline conditions when present, else empty. Both set => rejected. A null entry in the resolved
  // list is rejected as a misconfiguration (fail fast).
  private static List<Condition> resolveConditions(List<Condition> conditions, String conditionsFile) {
    // Any non-null list counts as inline, even an empty one. So "conditions: []" together with a
    // file path is still rejected.
    final boolean hasInlineConditions = conditions != null;
    // A blank path counts as no file.
    final boolean hasConditionsFile = StringUtils.isNotBlank(conditionsFile);
    if (hasInlineConditions && hasConditionsFile) {
      throw new GatewayConfigParseException(
          "rules.routing.conditions and conditionsFile are mutually exclusive; remove one");
    }
    // The file loader rejects an empty result, but an omitted or empty inline list is accepted as
    // "no conditions".
    final List<Condition> resolved =
        hasConditionsFile ? ConditionsFileLoader.load(conditionsFile) :
        hasInlineConditions ? conditions :
        List.of();
    // Null elements never reach the Condition constructor, so they are caught here. A YAML list
    // item written as "- null" produces one.
    if (resolved.stream().anyMatch(Objects::isNull)) {
      throw new GatewayConfigParseException(hasConditionsFile
          ? "rules.routing.conditionsFile '" + conditionsFile + "' must not contain a null entry"
          : "rules.routing.conditions must not contain a null entry");
    }
    return resolved;
  }

  /**
   * Coordination addresses. {@code group} is required; {@code telemetry} and {@code producerId} both
   * default to {@code group}. {@code producerIdOffset} defaults to {@link #DEFAULT_PRODUCER_ID_OFFSET}
   * and must be non-negative.
   */
  @Builder
  public record Coordination(@JsonProperty("group") String group,
                              @JsonProperty("telemetry") String telemetry,
                              @JsonProperty("producerId") String producerId,
                              @JsonProperty("producerIdOffset") Long producerIdOffset) {

    /** Default {@link #producerIdOffset}: 2^60. */
    public static final long DEFAULT_PRODUCER_ID_OFFSET = 1152921504606846976L;

    public Coordination {
      if (StringUtils.isBlank(group)) {
        throw new GatewayConfigParseException("rules.routing.coordination.group is required");
      }
      // A blank telemetry or producerId falls back to group, not just a missing one.
      telemetry = StringUtils.isNotBlank(telemetry) ? telemetry : group;
      producerId = StringUtils.isNotBlank(producerId) ? producerId : group;
      producerIdOffset = (producerIdOffset == null) ? DEFAULT_PRODUCER_ID_OFFSET : producerIdOffset;
      // This runs after defaulting, so only an explicitly negative value fails. An offset of 0 is
      // allowed.
      if (producerIdOffset < 0) {
        throw new GatewayConfigParseException("rules.routing.coordination.producerIdOffset must be >= 0");
      }
    }
  }

  /**
   * A topic -> streaming-domain condition. At least one of {@code topics} / {@code topicPatterns}
   * must be set, and {@code streamingDomain} is required.
   */
  @Builder
  public record Condition(@JsonProperty("topics") List<String> topics,
                           @JsonProperty("topicPatterns") List<String> topicPatterns,
                           @JsonProperty("streamingDomain") String streamingDomain) {

    public Condition {
      validateTopics(topics);
      validateTopicPatterns(topicPatterns);
      // A non-null but empty list counts as unset. For example, topics [] with no topicPatterns
      // fails.
      if (isEmpty(topics) && isEmpty(topicPatterns)) {
        throw new GatewayConfigParseException(
            "each rules.routing condition needs at least one of topics / topicPatterns");
      }
      if (StringUtils.isBlank(streamingDomain)) {
        throw new GatewayConfigParseException("rules.routing condition.streamingDomain is required");
      }
    }

    private static void validateTopics(List<String> topics) {
      if (topics != null && topics.stream().anyMatch(Objects::isNull)) {
        throw new GatewayConfigParseException("rules.routing condition.topics must not contain a null entry");
      }
    }

    // Compile (and so validate) every topic pattern up front so a malformed regex fails fast at
    // config parse time. A null entry is rejected the same way.
    private static void validateTopicPatterns(List<String> topicPatterns) {
      // A missing topicPatterns is allowed here. The emptiness rule in the constructor covers that
      // case.
      if (topicPatterns == null) {
        return;
      }
      for (String pattern : topicPatterns) {
        if (pattern == null) {
          throw new GatewayConfigParseException(
              "rules.routing condition.topicPatterns must not contain a null entry");
        }
        try {
          Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
          throw new GatewayConfigParseException("invalid topicPattern '" + pattern + "'", e);
        }
      }
    }

    private static boolean isEmpty(List<String> values) {
      return values == null || values.isEmpty();
    }
  }

  /**
   * Cross-cluster topic-name check settings.
   *
   * @param enabled        whether the check runs at all (null defaults to true).
   * @param probePeriodMin probe period, in minutes (null defaults to 0; must be non-negative).
   */
  @Builder
  public record CrossClusterValidation(@JsonProperty("enabled") Boolean enabled,
                                        @JsonProperty("probePeriodMin") Integer probePeriodMin) {

    /** Default when the {@code crossClusterValidation} block is omitted: enabled, period 0. */
    public static final CrossClusterValidation DEFAULT = CrossClusterValidation.builder().build();

    public CrossClusterValidation {
      // A null value becomes true, and an explicit false is kept. After this line, enabled is
      // never null, which isDefault relies on when unboxing.
      enabled = (enabled == null) || enabled;
      probePeriodMin = (probePeriodMin == null) ? 0 : probePeriodMin;
      if (probePeriodMin < 0) {
        throw new GatewayConfigParseException(
            "rules.routing.crossClusterValidation.probePeriodMin must be >= 0");
      }
    }

    /**
     * This is true for DEFAULT and for any explicit block equal to it, e.g. enabled true with
     * probePeriodMin 0.
     */
    public boolean isDefault() {
      return enabled && probePeriodMin == 0;
    }
  }

  /**
   * Idle-gap KeepAlive settings. Both fields are optional; a set {@code idleThresholdSec} must be
   * positive.
   */
  @Builder
  public record KeepAlive(@JsonProperty("enabled") Boolean enabled,
                           @JsonProperty("idleThresholdSec") Integer idleThresholdSec) {

    public KeepAlive {
      // No default is applied, so a missing idleThresholdSec stays null. An explicit 0 or negative
      // value is rejected.
      if (idleThresholdSec != null && idleThresholdSec <= 0) {
        throw new GatewayConfigParseException("rules.routing.keepAlive.idleThresholdSec must be > 0");
      }
    }
  }
}
