package io.confluent.gateway.filter.authswap.client;

import io.confluent.gateway.filter.authswap.Session;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.filter.FilterContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client authentication processor for no client authentication mode.
 *
 * <p>This processor:
 * <ul>
 *   <li>Intercepts SASL requests (SaslHandshake, SaslAuthenticate) and rejects them</li>
 *   <li>Sets client identity to ANONYMOUS for the first request in each connection</li>
 *   <li>Does NOT configure SASL subject</li>
 * </ul>
 *
 * <p>Use cases:
 * <ul>
 *   <li>Provides a null object implementation that handles no authentication</li>
 *   <li>Supports scenarios where no client authentication is required</li>
 *   <li>Sets client identity to ANONYMOUS </li>
 * </ul>
 *
 * <p>Design rationale: In none authentication mode, it
 * sets client identity to ANONYMOUS without SASL authentication to maintain consistency
 *
 */
public class NoneClientAuthProcessor extends AbstractClientAuthProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(NoneClientAuthProcessor.class);

    private static final String ANONYMOUS = "ANONYMOUS";

    /**
     * Tracks whether the client identity has been set to ANONYMOUS;
     * until then the first non-SASL request is intercepted to set it.
     */
    private boolean authenticated;

    /**
     * Creates a new no-authentication processor.
     *
     * @param session the authentication session
     * @param recorder the metrics recorder
     */
    public NoneClientAuthProcessor(Session session, AuthMetricsRecorder recorder) {
        super(session, recorder);
    }

    /**
     * Processes client authentication by setting identity to ANONYMOUS.
     *
     * <p>This method handles any non-SASL requests to set the client_id
     * to ANONYMOUS to identify client. No SASL-specific processing is performed since we're operating in no-authentication mode.
     *
     * <p><strong>Security note:</strong> This processor should only be used when
     * client authentication is not required. It will reject any SASL requests.
     *
     * @param apiKey        the API key of the request
     * @param header        the request header
     * @param request       the request message
     * @param context       the filter context
     * @return a future containing the authentication result with ANONYMOUS identity
     */
    @Override
    public CompletionStage<AuthResult> authenticate(ApiKeys apiKey, RequestHeaderData header,
                                                   ApiMessage request, FilterContext context) {
        // Reject any SASL requests in no-auth mode
        // no-auth setup should NOT use SASL
        if (apiKey == ApiKeys.SASL_HANDSHAKE || apiKey == ApiKeys.SASL_AUTHENTICATE) {
            // Rejected with UNSUPPORTED_SASL_MECHANISM, whereas the mTLS processor reports
            // UNKNOWN_SERVER_ERROR for the same requests.
            LOGGER.warn("SASL requests are not supported in no-auth mode for channel: {}", context.channelDescriptor());
            recorder.incrementClientAuthFailure(context.getVirtualClusterName());
            return CompletableFuture.completedStage(AuthResult.failure(
                    new IllegalStateException("SASL authentication is not supported in no-auth mode"),
                    Errors.UNSUPPORTED_SASL_MECHANISM.code()));
        }

        // Set client identity to ANONYMOUS for metrics and request tracking
        setIncomingClientId(ANONYMOUS);
        // The anonymous and success metrics are both recorded once per processor. Later non-SASL
        // requests are not intercepted, so they do not reach this point.
        recorder.incrementAnonymousClient(context.getVirtualClusterName());
        recorder.incrementClientAuthSuccess(context.getVirtualClusterName());
        authenticated = true; //set authenticated only for the first request
        LOGGER.debug("No-auth processor setting anonymous client for channel: {}", context.channelDescriptor());
        // Return success without configuring SASL subject
        return CompletableFuture.completedStage(AuthResult.success(ANONYMOUS));
    }

    /**
     * Determines if this processor should handle a request:
     * every SASL request, and only the first non-SASL request of each connection.
     */
    @Override
    protected boolean shouldInterceptForAuthentication(ApiKeys apiKey, short apiVersion) {
        // In none mode, intercept all SASL requests so they are rejected - no SASL should be used
        if (apiKey == ApiKeys.SASL_HANDSHAKE || apiKey == ApiKeys.SASL_AUTHENTICATE) {
            // SASL requests are intercepted even after the anonymous identity is set, so every one
            // of them is rejected.
            return true;
        }

        // Handle only the first non-SASL request to set ANONYMOUS identity
        return !authenticated;
    }

    @Override
    protected boolean shouldInterceptForReAuthentication(ApiKeys apiKey, short apiVersion) {
        // Re-authentication is never intercepted. Only the first non-SASL request and SASL
        // requests reach authenticate.
        return false;
    }
}
