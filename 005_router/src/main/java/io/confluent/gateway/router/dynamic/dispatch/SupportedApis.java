package io.confluent.gateway.router.dynamic.dispatch;

import io.kroxylicious.kafka.common.protocol.ApiKeys;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The per-api-key version range the gateway advertises and serves.
 *
 * <p>Routed keys are read lazily from the {@code routedApis} supplier, so the same instance
 * tracks {@link HandlerRegistry} registrations — each registered key carries its {@link #CAPS}
 * entry, and unregistered keys stay {@link VersionRange#EMPTY}.</p>
 */
public final class SupportedApis {

    /**
     * The version ceiling per api key; keys without an entry get {@link VersionRange#NO_CEILING}.
     */
    private static final Map<ApiKeys, Integer> CAPS = Map.of(
            ApiKeys.METADATA, 9,
            ApiKeys.PRODUCE, 12,
            ApiKeys.FETCH, 12,
            ApiKeys.OFFSET_COMMIT, 9,
            ApiKeys.OFFSET_FETCH, 9,
            ApiKeys.LIST_OFFSETS, 11,
            ApiKeys.OFFSET_FOR_LEADER_EPOCH, 4,
            ApiKeys.DELETE_TOPICS, 5);

    private final Supplier<Set<ApiKeys>> routedApis;

    public SupportedApis(Supplier<Set<ApiKeys>> routedApis) {
        this.routedApis = Objects.requireNonNull(routedApis, "routedApis");
    }

    /**
     * The range the gateway can advertise and serve for {@code apiKey}: empty when it is not routed,
     * otherwise {@code [oldestVersion, cap]}.
     */
    public VersionRange advertisedRange(ApiKeys apiKey) {
        // Read on every call, so registrations made after this instance was created change the
        // answer.
        if (!routedApis.get().contains(apiKey)) {
            return VersionRange.EMPTY;
        }
        // A routed key with no CAPS entry gets the NO_CEILING top.
        return rangeOf(apiKey, CAPS.get(apiKey));
    }

    /** Range by raw api id; unknown ids are empty. */
    public VersionRange advertisedRange(short apiKeyId) {
        // Ids unknown to ApiKeys map to EMPTY instead of reaching forId.
        return ApiKeys.hasId(apiKeyId) ? advertisedRange(ApiKeys.forId(apiKeyId)) : VersionRange.EMPTY;
    }

    /** Whether {@code apiVersion} lies inside the advertisable range for {@code apiKey}. */
    public boolean supports(ApiKeys apiKey, short apiVersion) {
        return advertisedRange(apiKey).includes(apiVersion);
    }

    private static VersionRange rangeOf(ApiKeys apiKey, Integer cap) {
        // For example, PRODUCE gives [oldestVersion, 12], while an uncapped routed key gives
        // [oldestVersion, 32767].
        short max = cap == null ? VersionRange.NO_CEILING : cap.shortValue();
        return new VersionRange(apiKey.oldestVersion(), max);
    }

    /**
     * An inclusive version interval; {@link #NO_CEILING} marks an unbounded top.
     */
    public record VersionRange(short min, short max) {

        /**
         * min 1 above max 0 makes isEmpty true and includes false for every version.
         */
        public static final VersionRange EMPTY = new VersionRange((short) 1, (short) 0);

        public static final short NO_CEILING = Short.MAX_VALUE;

        public boolean isEmpty() {
            return min > max;
        }

        public boolean isUnbounded() {
            return max == NO_CEILING;
        }

        public boolean includes(short version) {
            // Both bounds are inclusive.
            return version >= min && version <= max;
        }
    }
}
