/*
 * Holds the dynamic router settings as immutable records built from JSON. Each compact constructor
 * replaces missing values with defaults and rejects malformed ones, so a built instance has no
 * null lists and no null defaultable fields. Route references are checked separately: after
 * construction, validate(Set) is called with the known route names, and it passes them down to the
 * nested Coordination and Condition records through the shared requireRoute helper.
 */
package io.confluent.gateway.router.dynamic.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.Builder;

/**
 * Config for the dynamic router. Route NAMES here must resolve against the known routes passed to
 * {@link #validate(Set)}.
 */
@Builder
public record DynamicRouterConfig(
    @JsonProperty(value = "coordination", required = true) Coordination coordination,
    @JsonProperty("conditions") List<Condition> conditions,
    @JsonProperty("defaultRouteName") String defaultRouteName,
    @JsonProperty("crossClusterValidation") CrossClusterValidation crossClusterValidation,
    @JsonProperty("keepAlive") KeepAlive keepAlive) {

  /**
   * The only hard requirement is coordination; every other component may be absent and is filled
   * in below.
   */
  public DynamicRouterConfig {
    if (coordination == null) {
      throw new IllegalArgumentException("coordination is required");
    }
    // List.copyOf gives an unmodifiable snapshot, so later changes to the caller's list are not
    // seen here, and it throws NullPointerException on any null element.
    conditions = conditions == null ? List.of() : List.copyOf(conditions);
    // A blank name such as "  " becomes null, so validate skips the default-route check instead of
    // reporting an unknown route.
    defaultRouteName = (defaultRouteName == null || defaultRouteName.isBlank())
        ? null : defaultRouteName;
    crossClusterValidation =
        crossClusterValidation == null ? CrossClusterValidation.DEFAULT : crossClusterValidation;
    keepAlive = keepAlive == null ? KeepAlive.DEFAULT : keepAlive;
  }

  /**
   * Fail-fast cross-validation against the set of known route names: every route reference
   * (coordination, condition or default) must resolve.
   */
  public void validate(Set<String> routeNames) {
    // The checks run in a fixed order (coordination, then conditions in list order, then the
    // default). The first unresolved name throws, so the message reports only that one.
    coordination.validate(routeNames);
    for (Condition c : conditions) {
      c.validate(routeNames);
    }
    if (defaultRouteName != null) {
      requireRoute(routeNames, defaultRouteName, "defaultRouteName");
    }
  }

  /**
   * Nested records are implicitly static, so Coordination and Condition can call this private
   * helper directly. The message lists every known route to help correct the config.
   */
  private static void requireRoute(Set<String> routeNames, String name, String what) {
    if (!routeNames.contains(name)) {
      throw new IllegalArgumentException(
          what + " references unknown route '" + name + "'; known routes: " + routeNames);
    }
  }

  /** Route names used for coordination; telemetry and producerId default to group. */
  @Builder
  public record Coordination(
      @JsonProperty(value = "group", required = true) String group,
      @JsonProperty("telemetry") String telemetry,
      @JsonProperty("producerId") String producerId,
      // null = DEFAULT_PRODUCER_ID_OFFSET.
      @JsonProperty("producerIdOffset") Long producerIdOffset) {

    /** The producer-id offset to use when the config doesn't supply one. */
    public static final long DEFAULT_PRODUCER_ID_OFFSET = 0x1000_0000_0000_0000L;

    public Coordination {
      if (group == null || group.isBlank()) {
        throw new IllegalArgumentException("coordination.group is required");
      }
      // telemetry and producerId fall back to group when blank, so validate checks each of them
      // even when they were not set.
      telemetry = (telemetry == null || telemetry.isBlank()) ? group : telemetry;
      producerId = (producerId == null || producerId.isBlank()) ? group : producerId;
      producerIdOffset =
          producerIdOffset == null ? DEFAULT_PRODUCER_ID_OFFSET : producerIdOffset;
      // This check runs after the default is applied, so only an explicitly supplied negative
      // value such as -1 is rejected.
      if (producerIdOffset < 0) {
        throw new IllegalArgumentException("coordination.producerIdOffset must be >= 0");
      }
    }

    void validate(Set<String> routeNames) {
      requireRoute(routeNames, group, "coordination.group");
      requireRoute(routeNames, telemetry, "coordination.telemetry");
      requireRoute(routeNames, producerId, "coordination.producerId");
    }
  }

  /** One condition (topics and/or topic patterns) → a single target route. */
  @Builder
  public record Condition(
      @JsonProperty("topics") List<String> topics,
      @JsonProperty("topicPatterns") List<String> topicPatterns,
      @JsonProperty(value = "routeName", required = true) String krxRouteName) {

    public Condition {
      topics = topics == null ? List.of() : List.copyOf(topics);
      topicPatterns = topicPatterns == null ? List.of() : List.copyOf(topicPatterns);
      // A condition with both lists empty could never match anything, so it is rejected here
      // rather than being silently ignored.
      if (topics.isEmpty() && topicPatterns.isEmpty()) {
        throw new IllegalArgumentException(
            "condition needs at least one of topics / topicPatterns");
      }
      if (krxRouteName == null || krxRouteName.isBlank()) {
        throw new IllegalArgumentException("condition.routeName is required");
      }
      // Patterns are compiled here only to reject bad syntax early. The compiled Pattern objects
      // are discarded.
      validatePatternSyntax(topicPatterns);
    }

    private static void validatePatternSyntax(List<String> patterns) {
      try {
        for (String p : patterns) {
          Pattern.compile(p);
        }
      } catch (PatternSyntaxException e) {
        // The loop stops at the first pattern that fails to compile, and e.getPattern() names that
        // pattern in the message.
        throw new IllegalArgumentException("invalid topicPattern: " + e.getPattern(), e);
      }
    }

    void validate(Set<String> routeNames) {
      requireRoute(routeNames, krxRouteName, "condition.routeName");
    }
  }

  /** Cross-cluster validation settings; enabled by default. */
  @Builder
  public record CrossClusterValidation(
      @JsonProperty("enabled") Boolean enabled,
      @JsonProperty("probePeriodMin") Integer probePeriodMin) {

    /** probePeriodMin value meaning the probe period never ends. */
    public static final int PROBE_INDEFINITELY = 0;

    public CrossClusterValidation {
      // null and TRUE both give true; only an explicit false disables validation.
      enabled = enabled == null || enabled;
      probePeriodMin = probePeriodMin == null ? PROBE_INDEFINITELY : probePeriodMin;
      // Zero is allowed because it means probe indefinitely. Only negative values are rejected.
      if (probePeriodMin < 0) {
        throw new IllegalArgumentException("crossClusterValidation.probePeriodMin must be >= 0");
      }
    }

    /** All defaults: enforcing, probe indefinitely. */
    public static final CrossClusterValidation DEFAULT = new CrossClusterValidation(null, null);

    /** True when validation is enabled and the probe period never ends. */
    public boolean enforcesIndefinitely() {
      // Example: enabled with probePeriodMin 0 gives true. enabled with 15 gives false, and
      // disabled gives false for any period.
      return enabled && probePeriodMin == PROBE_INDEFINITELY;
    }
  }

  /** Keep-alive settings; enabled by default, idle threshold in seconds. */
  @Builder
  public record KeepAlive(
      @JsonProperty("enabled") Boolean enabled,
      @JsonProperty("idleThresholdSec") Integer idleThresholdSec) {

    public static final int DEFAULT_IDLE_THRESHOLD_SEC = 300;
    public static final KeepAlive DEFAULT = new KeepAlive(null, null);

    public KeepAlive {
      enabled = enabled == null || enabled;
      idleThresholdSec = idleThresholdSec == null ? DEFAULT_IDLE_THRESHOLD_SEC : idleThresholdSec;
      // Unlike probePeriodMin, zero is invalid here because there is no special meaning for 0. The
      // threshold must be at least one second.
      if (idleThresholdSec <= 0) {
        throw new IllegalArgumentException("keepAlive.idleThresholdSec must be > 0");
      }
    }
  }
}
