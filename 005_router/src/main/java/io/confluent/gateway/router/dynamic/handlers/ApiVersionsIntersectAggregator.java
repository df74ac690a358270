package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.dynamic.dispatch.SupportedApis;
import io.confluent.gateway.router.response.ApiMessageEnvelope;
import io.confluent.gateway.router.response.ResponseAggregator;
import io.confluent.gateway.router.response.ResponseCollection;
import io.kroxylicious.kafka.common.message.ApiVersionsResponseData;
import io.kroxylicious.kafka.common.protocol.Errors;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Intersects per-route {@link ApiVersionsResponseData}: an api is advertised only when every route
 * advertises it, at the overlap (max of mins, min of maxes) of every route's range, and dropped when
 * the ranges do not overlap. The error code short-circuits at the first failing route.
 */
public final class ApiVersionsIntersectAggregator implements ResponseAggregator<ApiVersionsResponseData> {

    /** The gateway's supported-api model; the final intersect is clamped to what it advertises. */
    private final SupportedApis supportedApis;

    public ApiVersionsIntersectAggregator(SupportedApis supportedApis) {
        this.supportedApis = Objects.requireNonNull(supportedApis, "supportedApis");
    }

    /** The largest throttle any leg reported, or 0 when there are no legs. */
    private static int maxThrottle(ResponseCollection<ApiVersionsResponseData> responses) {
        // Reads every leg, including any after the error leg where aggregate stops.
        return responses.responses().stream()
                .mapToInt(leg -> leg.message().throttleTimeMs())
                .max()
                .orElse(0);
    }

    /** Narrows the running intersection by one leg: drops apis the leg lacks, tightens each range. */
    private static void tightenAgainst(Map<Short, ApiVersionsResponseData.ApiVersion> intersection,
                                       ApiVersionsResponseData.ApiVersionCollection leg) {
        // After this step every remaining key exists in the leg, so the find below is never null.
        intersection.entrySet().removeIf(entry -> leg.find(entry.getKey()) == null);
        for (ApiVersionsResponseData.ApiVersion running : intersection.values()) {
            ApiVersionsResponseData.ApiVersion other = leg.find(running.apiKey());
            // Max of mins and min of maxes. For example, [0, 12] against [1, 10] gives [1, 10]. No
            // overlap leaves min above max, which build drops.
            running.setMinVersion((short) Math.max(running.minVersion(), other.minVersion()));
            running.setMaxVersion((short) Math.min(running.maxVersion(), other.maxVersion()));
        }
    }

    /** Narrows the intersection to what the gateway itself can serve and advertise; apis it does not
     *  route to fall to {@link SupportedApis.VersionRange#EMPTY} and drop in {@link #build}. */
    private void trimToGatewaySupported(Map<Short, ApiVersionsResponseData.ApiVersion> intersection) {
        for (ApiVersionsResponseData.ApiVersion running : intersection.values()) {
            SupportedApis.VersionRange supported = supportedApis.advertisedRange(running.apiKey());
            // Continuing the example with METADATA capped at 9, [1, 10] becomes [1, 9] when its
            // oldest version is at most 1. EMPTY always ends with min of at least 1 and max of at
            // most 0, so the api is dropped.
            running.setMinVersion((short) Math.max(running.minVersion(), supported.min()));
            running.setMaxVersion((short) Math.min(running.maxVersion(), supported.max()));
        }
    }

    /** Drops apis whose ranges collided, emitting the rest in api-key order. */
    private static ApiVersionsResponseData build(Map<Short, ApiVersionsResponseData.ApiVersion> intersection,
                                                 short errorCode,
                                                 int throttleTimeMs) {
        ApiVersionsResponseData.ApiVersionCollection apiKeys = new ApiVersionsResponseData.ApiVersionCollection();
        intersection.values().stream()
                .filter(apiVersion -> apiVersion.minVersion() <= apiVersion.maxVersion())
                .sorted(Comparator.comparingInt(ApiVersionsResponseData.ApiVersion::apiKey))
                .forEach(apiKeys::add);
        return new ApiVersionsResponseData()
                .setErrorCode(errorCode)
                .setThrottleTimeMs(throttleTimeMs)
                .setApiKeys(apiKeys);
    }

    @Override
    public ApiVersionsResponseData aggregate(ResponseCollection<ApiVersionsResponseData> responses, String sessionId) {
        // With no legs the result is an empty api list, error NONE and throttle 0.
        Map<Short, ApiVersionsResponseData.ApiVersion> intersection = new HashMap<>();
        boolean firstLeg = true;
        short errorCode = Errors.NONE.code();
        for (ApiMessageEnvelope<ApiVersionsResponseData> leg : responses.responses()) {
            ApiVersionsResponseData response = leg.message();
            if (firstLeg) {
                for (ApiVersionsResponseData.ApiVersion apiVersion : response.apiKeys()) {
                    // Copies are stored because tightening mutates entries, which must not change
                    // the leg's own response.
                    intersection.put(apiVersion.apiKey(), apiVersion.duplicate());
                }
                firstLeg = false;
            }
            else {
                tightenAgainst(intersection, response.apiKeys());
            }
            // The failing leg is still intersected before the loop stops. Legs after it do not
            // narrow the result.
            if (response.errorCode() != Errors.NONE.code()) {
                errorCode = response.errorCode();
                break;
            }
        }
        // The gateway's range is applied once, after all legs, so the advertised range is never
        // wider than what handlerFor accepts.
        trimToGatewaySupported(intersection);
        return build(intersection, errorCode, maxThrottle(responses));
    }
}
