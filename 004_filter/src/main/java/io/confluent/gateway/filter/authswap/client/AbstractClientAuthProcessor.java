package io.confluent.gateway.filter.authswap.client;

import io.confluent.gateway.filter.authswap.Session;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;
import io.kroxylicious.kafka.common.protocol.ApiKeys;

/**
 * Base class for client authentication processors.
 * Provides common functionality for maintaining client identity and connection state
 * across different authentication methods.
 */
public abstract class AbstractClientAuthProcessor implements ClientAuthProcessor {

    /**
     * Null until a subclass stores an identity, so getIncomingClientId() returns null before the
     * first successful authentication.
     */
    protected String incomingClientId;

    protected final Session session;
    protected final AuthMetricsRecorder recorder;

    /**
     * Creates a new abstract client authentication processor.
     *
     * @param session the authentication session
     * @param recorder the metrics recorder
     */
    protected AbstractClientAuthProcessor(Session session, AuthMetricsRecorder recorder) {
        this.session = session;
        this.recorder = recorder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIncomingClientId() {
        return incomingClientId;
    }

    /**
     * Sets the incoming client ID.
     *
     * @param clientId the client ID to set
     */
    protected void setIncomingClientId(String clientId) {
        this.incomingClientId = clientId;
    }

    /**
     * Determines if this processor should handle a specific request.
     * Excludes API_VERSIONS requests.
     * Delegates to the subclass-specific implementations for authentication and re-authentication decisions.
     *
     * @param apiKey the API key of the request
     * @param apiVersion the API version of the request
     * @return true if this processor should handle the request, false otherwise
     */
    @Override
    public final boolean shouldHandleRequest(ApiKeys apiKey, short apiVersion) {
        // API_VERSIONS is always passed through, whatever the subclass hooks say. The method is
        // final so subclasses cannot bypass this.
        if (apiKey == ApiKeys.API_VERSIONS) {
            return false;
        }

        // The authentication hook is checked first. The re-authentication hook is consulted only
        // when the first returns false.
        return shouldInterceptForAuthentication(apiKey, apiVersion)
                || shouldInterceptForReAuthentication(apiKey, apiVersion);
    }

    /**
     * Determines if a request should be intercepted for authentication purposes.
     *
     * @param apiKey the API key of the request
     * @param apiVersion the API version of the request
     * @return true if the request should be handled by this processor
     */
    protected abstract boolean shouldInterceptForAuthentication(ApiKeys apiKey, short apiVersion);

    /**
     * Determines if a request should be intercepted for re-authentication purposes.
     *
     * @param apiKey the API key of the request
     * @param apiVersion the API version of the request
     * @return true if the request should be handled for re-authentication
     */
    protected abstract boolean shouldInterceptForReAuthentication(ApiKeys apiKey, short apiVersion);

    /**
     * Checks if a connection to the backend cluster has been established.
     *
     * @return true if a cluster connection exists, false otherwise
     */
    protected boolean isClusterConnectionEstablished() {
        // The session owns the backend connection state; this processor only reads it.
        return session.isClusterConnectionEstablished();
    }
}
