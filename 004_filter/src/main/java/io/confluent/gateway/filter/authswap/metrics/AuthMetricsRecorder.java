package io.confluent.gateway.filter.authswap.metrics;

import io.micrometer.core.instrument.Timer;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;

/**
 * Records metrics related to authentication events.
 * Provides convenience methods to track client/cluster authentication,
 * anonymous clients and operation latency.
 */
public class AuthMetricsRecorder {
    
    private final AuthSwapMeter metrics;
    
    public AuthMetricsRecorder(AuthSwapMeter metrics) {
        this.metrics = metrics;
    }
    
    /**
     * Record successful client authentication.
     */
    public void incrementClientAuthSuccess(String route) {
        // route becomes the route tag value on the counter.
        metrics.incrementClientAuth(AuthSwapMeter.OperationOutcome.SUCCESS, route);
    }
    
    /**
     * Record failed client authentication.
     */
    public void incrementClientAuthFailure(String route) {
        metrics.incrementClientAuth(AuthSwapMeter.OperationOutcome.FAILURE, route);
    }
    
    /**
     * Record successful cluster authentication.
     */
    public void incrementClusterAuthSuccess(String route) {
        metrics.incrementClusterAuth(AuthSwapMeter.OperationOutcome.SUCCESS, route);
    }
    
    /**
     * Record failed cluster authentication.
     */
    public void incrementClusterAuthFailure(String route) {
        metrics.incrementClusterAuth(AuthSwapMeter.OperationOutcome.FAILURE, route);
    }

    /**
     * Increment anonymous client connection count.
     * Called when a client connects but SASL authentication is not required/enforced.
     *
     * @param route The route name
     */
    public void incrementAnonymousClient(String route) {
        metrics.incrementAnonymousClient(route);
    }
    
    /**
     * Execute operation and record latency metric with tags.
     */
    public <T> T executeAndRecordLatency(
            String metricName,
            Map<String, String> tags,
            Callable<T> operation) throws Exception {
        
        // If operation throws, the exception propagates and no latency is recorded, because
        // stopTimer is reached only on a normal return.
        Timer.Sample sample = metrics.startTimer();
        T result = operation.call();
        metrics.stopTimer(sample, metricName, tags);
        return result;
    }
    
    /**
     * Execute asynchronous operation and record latency metric with tags.
     * Returns a CompletionStage that completes when the operation finishes.
     * Latency is recorded only when the operation completes successfully.
     * 
     * This method tracks latency for operations that return CompletionStage,
     * unlike {@link #executeAndRecordLatency} which only tracks synchronous operations.
     * 
     * @param metricName The name of the metric to record (should be a constant from AuthSwapMeter)
     * @param tags The tags to associate with this timer (e.g., secret store type)
     * @param asyncOperation The callable that returns a CompletionStage
     * @param <T> The type of result
     * @return The CompletionStage from the operation, wrapped for timing
     */
    public <T> CompletionStage<T> executeAsyncAndRecordLatency(
            String metricName,
            Map<String, String> tags,
            Callable<CompletionStage<T>> asyncOperation) {
        
        // Timing starts before asyncOperation.call, so the recorded time covers creating the stage
        // as well as waiting for it.
        Timer.Sample sample = metrics.startTimer();
        
        try {
            CompletionStage<T> result = asyncOperation.call();
            // The timer stops only on successful completion; a stage that fails records no
            // latency.
            return result.thenApply(value -> {
                metrics.stopTimer(sample, metricName, tags);
                return value;
            }).exceptionally(throwable -> {
                // Throwing here completes the returned stage exceptionally, with the original
                // failure nested inside a RuntimeException.
                throw new RuntimeException(throwable);
            });
        } catch (Exception e) {
            // A synchronous throw from asyncOperation.call reaches the caller directly as a
            // RuntimeException instead of as a failed stage, and no latency is recorded.
            throw new RuntimeException(e);
        }
    }
}
