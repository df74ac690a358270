package io.confluent.gateway.filter.v2fencing;

import io.confluent.gateway.filter.v2fencing.config.FencingFilterV2Config;
import io.confluent.gateway.filter.v2fencing.config.FencingRule;
import io.confluent.gateway.filter.v2fencing.config.TrafficType;
import io.kroxylicious.kafka.common.protocol.ApiKeys;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Compiled, immutable rule set for {@link FencingFilterV2}.
 *
 * <p>A rule with no plane fences every fenceable API; a rule with a plane fences only that
 * plane. Topics a rule does not constrain match any topic. Rules are evaluated in order and
 * the first match decides.
 */
public final class FencingFilterV2State {

    private final List<CompiledRule> rules;
    private final boolean hasTopicRules;

    public FencingFilterV2State(final FencingFilterV2Config config) {
        // Rule order is kept, which matters because isBlocked returns on the first matching rule.
        this.rules = config.rules().stream().map(CompiledRule::new).toList();
        // Computed from the raw config. Any rule with a topic list or a pattern makes topic names
        // needed, even when that rule allows rather than blocks.
        this.hasTopicRules = config.rules().stream()
                .anyMatch(rule -> !rule.topics().isEmpty() || !rule.topicPatterns().isEmpty());
    }

    /**
     * @return {@code true} if {@code apiKey} on {@code topic} should be fenced
     */
    public boolean isBlocked(final ApiKeys apiKey, final String topic) {
        // The first match decides, which allows exceptions. E.g. rules [{topics:[audit],
        // blocked:false}, {no topics, blocked:true}] let "audit" through and fence every other
        // topic.
        for (final CompiledRule rule : rules) {
            if (rule.matches(apiKey, topic)) {
                return rule.blocked();
            }
        }
        // When no rule matches, the request is not fenced.
        return false;
    }

    /**
     * @return {@code true} if any rule targets {@code apiKey}, so requests for it must be
     *         intercepted. APIs no rule can ever fence are passed through untouched.
     */
    public boolean covers(final ApiKeys apiKey) {
        // Only the plane is checked here, and topic constraints are ignored.
        for (final CompiledRule rule : rules) {
            if (rule.coversPlane(apiKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return {@code true} if any rule constrains a topic, so topic names are needed to decide
     */
    public boolean hasTopicRules() {
        return hasTopicRules;
    }

    private static final class CompiledRule {

        private final TrafficType trafficType;
        private final Set<String> topics;
        private final List<Pattern> patterns;
        private final boolean blocked;

        CompiledRule(final FencingRule rule) {
            this.trafficType = rule.trafficType();
            // Set.copyOf rejects null elements with NullPointerException.
            this.topics = Set.copyOf(rule.topics());
            this.blocked = rule.blocked();
            this.patterns = compile(rule.topicPatterns());
        }

        boolean matches(final ApiKeys apiKey, final String topic) {
            if (!coversPlane(apiKey)) {
                return false;
            }
            // A rule without topic constraints matches any topic, including a null one.
            if (topics.isEmpty() && patterns.isEmpty()) {
                return true;
            }
            // A null topic never matches a topic-scoped rule, so evaluation falls through to later
            // rules.
            if (topic == null) {
                return false;
            }
            return topics.contains(topic) || matchesPattern(topic);
        }

        boolean blocked() {
            return blocked;
        }

        // A rule with no plane covers every fenceable API.
        private boolean coversPlane(final ApiKeys apiKey) {
            return trafficType != null ? trafficType.covers(apiKey) : TrafficType.isFenceable(apiKey);
        }

        private boolean matchesPattern(final String topic) {
            for (final Pattern pattern : patterns) {
                // matches() needs the whole name to match. E.g. "orders.*" accepts "orders-eu" but
                // not "eu-orders".
                if (pattern.matcher(topic).matches()) {
                    return true;
                }
            }
            return false;
        }

        private static List<Pattern> compile(final List<String> patterns) {
            try {
                return patterns.stream().map(Pattern::compile).toList();
            } catch (final PatternSyntaxException e) {
                // Thrown while the state is built, so a bad pattern fails at startup rather than
                // on a request.
                throw new IllegalArgumentException("invalid topicPattern: " + e.getPattern(), e);
            }
        }
    }
}
