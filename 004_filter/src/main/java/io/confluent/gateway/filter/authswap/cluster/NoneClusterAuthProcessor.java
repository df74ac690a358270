package io.confluent.gateway.filter.authswap.cluster;

import io.confluent.gateway.filter.authswap.Session;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.proxy.filter.FilterContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * No-auth implementation of {@link ClusterAuthProcessor}.
 * <p>
 * Handles connections to clusters that do not require authentication.
 * Simply marks the connection as established without any actual authentication.
 */
@RequiredArgsConstructor
public class NoneClusterAuthProcessor implements ClusterAuthProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(NoneClusterAuthProcessor.class);

    private final Session session;
    private final AuthMetricsRecorder recorder;

    /**
     * Sends nothing to the broker and completes immediately. The incoming client ID is only
     * logged. The returned AuthData always holds a zero-length array.
     */
    @Override
    public CompletionStage<AuthData> authenticate(
        final FilterContext context, final String incomingClientId) {
        LOGGER.debug("Establishing no-auth connection to cluster for channel: {}, "
                + "ignoring client ID: {}",
            context.channelDescriptor(), incomingClientId);

        // Set session lifetime to 0 for no-auth clusters
        session.updateGatewayToClusterSession(0L);

        // Record successful cluster connection
        recorder.incrementClusterAuthSuccess(context.getVirtualClusterName());

        LOGGER.info("Successfully established no-auth connection to cluster for channel: {}",
            context.channelDescriptor());

        // Return empty AuthData to indicate success
        return CompletableFuture.completedStage(new AuthData(new byte[0]));
    }

    @Override
    public CompletionStage<AuthData> handleClusterAuthenticateResponse(final Object response,
        final FilterContext context) {
        // This should never be called since we never send SaslAuthenticateRequest
        LOGGER.error("Unexpected handleClusterAuthenticateResponse called for no-auth processor "
            + "on channel: {}", context.channelDescriptor());

        // Record failure for unexpected response
        recorder.incrementClusterAuthFailure(context.getVirtualClusterName());

        // Reports the failure through a failed stage rather than a thrown exception, after
        // counting it as a cluster auth failure.
        return CompletableFuture.failedStage(new IllegalStateException(
            "No-auth processor should not receive authentication responses"));
    }

    /**
     * apiKey and apiVersion are ignored. Every request is intercepted until the session reports
     * the cluster connection as established.
     */
    @Override
    public boolean shouldInterceptForGatewayAuth(final ApiKeys apiKey, final short apiVersion) {
        // Only handle requests during initial auth when cluster connection is not established
        return !session.isClusterConnectionEstablished();
    }

    @Override
    public boolean shouldInterceptForGatewayReauth(final ApiKeys apiKey, final short apiVersion) {
        // No re-authentication needed for no-auth clusters
        // The connection is considered valid indefinitely once established
        return false;
    }
}
