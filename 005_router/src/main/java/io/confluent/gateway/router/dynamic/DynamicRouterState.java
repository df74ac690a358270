package io.confluent.gateway.router.dynamic;

import io.confluent.gateway.router.dynamic.config.DynamicRouterConfig;
import io.confluent.gateway.router.dynamic.metrics.RouterMeter;
import io.confluent.gateway.router.dynamic.routing.NodeRouteIndex;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/**
 * The state a dynamic-routing router needs, bundled so the router and its collaborators take a
 * single argument.
 */
public final class DynamicRouterState {

    private final DynamicRouterConfig config;
    private final Set<String> routeNames;
    /** Compiled regex patterns per condition, ordinal-aligned with {@link DynamicRouterConfig#conditions}. */
    private final List<List<Pattern>> compiledPatterns;
    /** The exact-match topic set per condition, ordinal-aligned with {@code config.conditions()}. */
    private final List<Set<String>> conditionTopics;
    /** Clock used for the probe window; injectable so tests can advance it. */
    private final LongSupplier nanoClock;
    /** Nanotime at which this state was constructed; the probe window starts here. */
    private final long createdNanos;
    private final long probeWindowNanos;
    private final NodeRouteIndex nodeRoutes = new NodeRouteIndex();
    private final RouterMeter meter;

    public DynamicRouterState(final DynamicRouterConfig config, final Set<String> routeNames) {
        this(config, routeNames, new RouterMeter("unknown"), System::nanoTime);
    }

    public DynamicRouterState(final DynamicRouterConfig config, final Set<String> routeNames,
                              final RouterMeter meter) {
        this(config, routeNames, meter, System::nanoTime);
    }

    DynamicRouterState(final DynamicRouterConfig config, final Set<String> routeNames,
                       final LongSupplier nanoClock) {
        this(config, routeNames, new RouterMeter("unknown"), nanoClock);
    }

    private DynamicRouterState(final DynamicRouterConfig config, final Set<String> routeNames,
                               final RouterMeter meter, final LongSupplier nanoClock) {
        this.config = Objects.requireNonNull(config, "config");
        // Copied so later changes to the caller's set are not seen; Set.copyOf also rejects null
        // elements.
        this.routeNames = Set.copyOf(Objects.requireNonNull(routeNames, "routeNames"));
        this.meter = Objects.requireNonNull(meter, "meter");
        // Every regex is compiled once here, so a bad pattern fails construction instead of a
        // request. List index i matches conditions().get(i).
        this.compiledPatterns = config.conditions().stream()
                .map(c -> c.topicPatterns().stream().map(Pattern::compile).toList())
                .toList();
        this.conditionTopics = config.conditions().stream()
                .<Set<String>>map(c -> Set.copyOf(c.topics()))
                .toList();
        this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");
        this.createdNanos = nanoClock.getAsLong();
        // The probe window starts at construction, not at first use; for example 5 minutes gives
        // 300,000,000,000 ns.
        this.probeWindowNanos = TimeUnit.MINUTES.toNanos(
                config.crossClusterValidation().probePeriodMin());
    }

    public DynamicRouterConfig config() {
        return config;
    }

    public Set<String> routeNames() {
        return routeNames;
    }

    /**
     * Returns the compiled patterns for the given condition ordinal.
     *
     * @param conditionIndex zero-based condition index
     * @return compiled patterns, possibly empty
     */
    public List<Pattern> compiledPatterns(final int conditionIndex) {
        // Throws IndexOutOfBoundsException for an index outside the condition list.
        return compiledPatterns.get(conditionIndex);
    }

    /**
     * The route that owns a topic: the first condition whose topic set or pattern set matches it,
     * else {@code config.defaultRouteName()} - which is empty when there is no default.
     *
     * @param topic the topic name
     * @return the owning route name, or empty if the topic is not owned
     */
    public Optional<String> ownerRoute(final String topic) {
        final List<DynamicRouterConfig.Condition> conditions = config.conditions();
        for (int i = 0; i < conditions.size(); i++) {
            // Conditions are tried in config order and the first match wins, so reordering them
            // can change a topic's owner. Patterns must match the whole topic name, not a
            // substring.
            if (conditionTopics.get(i).contains(topic) || matchesAny(topic, compiledPatterns.get(i))) {
                return Optional.of(conditions.get(i).krxRouteName());
            }
        }
        // A null default route becomes an empty result, meaning the topic has no owner.
        return Optional.ofNullable(config.defaultRouteName());
    }

    private static boolean matchesAny(final String topic, final List<Pattern> patterns) {
        return patterns.stream().anyMatch(p -> p.matcher(topic).matches());
    }

    public NodeRouteIndex nodeRoutes() {
        return nodeRoutes;
    }

    public RouterMeter meter() {
        return meter;
    }

    /**
     * Whether cross-cluster validation is currently being applied: never when
     * {@code crossClusterValidation.enabled} is false, always when the config enforces it
     * indefinitely, and otherwise only until the probe window has elapsed since construction.
     */
    public boolean crossClusterValidationActive() {
        final DynamicRouterConfig.CrossClusterValidation cfg = config.crossClusterValidation();
        // Only an explicit false disables validation; a null enabled value falls through to the
        // checks below.
        if (Boolean.FALSE.equals(cfg.enabled())) {
            return false;
        }
        if (cfg.enforcesIndefinitely()) {
            return true;
        }
        // The difference is compared rather than absolute nanotimes, so this stays correct if
        // nanoTime wraps. It is active strictly before the window ends: with a 10-minute period it
        // turns off once 600,000,000,000 ns have passed.
        return nanoClock.getAsLong() - createdNanos < probeWindowNanos;
    }
}
