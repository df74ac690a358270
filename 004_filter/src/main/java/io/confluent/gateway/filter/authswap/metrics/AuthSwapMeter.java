package io.confluent.gateway.filter.authswap.metrics;

import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.Map;

/**
 * Focused metrics for AuthSwap SASL/OAuth proxy operations.
 * <p>
 * Only includes metrics relevant to authentication proxying:
 * <ul>
 *   <li>Client/cluster authentication success and failures by route</li>
 *   <li>Anonymous client connections</li>
 *   <li>Secret store latency</li>
 *   <li>End-to-end authentication latency</li>
 * </ul>
 * <p>
 * Metrics backends are plugged in through implementations of this interface.
 *
 * <p> All counters are <b>cumulative</b> (they only increase). Consumers should
 * use rate queries (e.g., {@code rate()} or {@code irate()}) to compute
 * throughput over time windows.
 */
public interface AuthSwapMeter {
    
    // =========================================================================
    // Metric Name Constants
    // =========================================================================
    
    /** Prefix for all AuthSwap metrics */
    String AUTH_METRICS_PREFIX = "gateway_authswap_";
    
    /** Metric name for client authentication counter */
    String CLIENT_AUTH_METRIC_NAME = AUTH_METRICS_PREFIX + "client_auth_total";
    
    /** Metric name for cluster authentication counter */
    String CLUSTER_AUTH_METRIC_NAME = AUTH_METRICS_PREFIX + "cluster_auth_total";
    
    /** Metric name for anonymous client connections counter */
    String ANONYMOUS_CLIENT_METRIC_NAME = AUTH_METRICS_PREFIX + "anonymous_client_total";
    
    /** Metric name for AuthSwap authentication latency */
    String AUTH_LATENCY_METRIC_NAME = AUTH_METRICS_PREFIX + "latency";
    
    /** Metric name for secret store credential exchange latency */
    String SECRET_STORE_LATENCY_METRIC_NAME = AUTH_METRICS_PREFIX + "secret_store_latency";
    
    // =========================================================================
    // Tag Name Constants
    // =========================================================================
    
    /** Tag name for secret store type */
    String SECRET_STORE_TYPE_TAG_KEY = "type";
    
    /** Tag name for route name */
    String ROUTE_TAG_KEY = "route";

    /** Tag value for success outcomes */
    String SUCCESS_TAG_VALUE = "success";
    
    /** Tag value for failure outcomes */
    String FAILURE_TAG_VALUE = "failure";
    
    /** Tag name for operation outcome (success/failure) */
    String RESULT_TAG_KEY = "result";
    
    // =========================================================================
    // Enums
    // =========================================================================
    
    /**
     * Outcome of an AuthSwap operation.
     */
    enum OperationOutcome {
        /** Successful operation */
        SUCCESS,
        /** Failed operation */
        FAILURE
    }
    
    // =========================================================================
    // Authentication Metrics Recording (SASL/OAuth Proxy specific)
    // =========================================================================
    
    /**
     * Record client authentication (validating JWT tokens or SASL credentials) by route.
     * Counter that tracks SUCCESS or FAILURE outcomes.
     */
    void incrementClientAuth(OperationOutcome outcome, String route);
    
    /**
     * Record cluster authentication (SASL login to Kafka cluster) by route.
     * Counter that tracks SUCCESS or FAILURE outcomes.
     */
    void incrementClusterAuth(OperationOutcome outcome, String route);

    /**
     * Increment anonymous client connection count.
     * Called when a client connects but SASL authentication is not required/enforced.
     *
     * @param route The route name
     */
    void incrementAnonymousClient(String route);
    
    // =========================================================================
    // Timer Operations
    // =========================================================================
    
    /**
     * Start timing an operation.
     * Returns a sample that must be stopped with {@link #stopTimer(Timer.Sample, String, java.util.Map)}.
     * 
     * @return A sample representing the start of the timed operation
     */
    Timer.Sample startTimer();
    
    /**
     * Stop timing an operation and record the duration with the specified metric name and tags.
     * 
     * @param sample The sample returned by {@link #startTimer()}
     * @param metricName The name of the metric to record (should be a constant from this interface)
     * @param tags The tags to associate with this timer (e.g., type, route, result)
     * @return The duration of the operation
     */
    Duration stopTimer(Timer.Sample sample, String metricName, Map<String, String> tags);
}
