package io.confluent.gateway.filter.fencing.metrics;

/**
 * Interface defining metrics recording for fencing filters.
 */
public interface FencingMeter {
    /**
     * Records one request refused by a fence, tagged with route, API name and fence scope.
     */
    void recordBlockedRequest(String route, String apiName, String fenceScope);
}
