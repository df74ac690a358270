package io.confluent.gateway.filter.authswap.client.sasl;

import io.confluent.gateway.common.security.SupportedSaslMechanism;
import io.confluent.gateway.filter.authswap.config.AuthSwapFilterConfig;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;
import io.kroxylicious.kafka.common.message.SaslAuthenticateRequestData;
import io.kroxylicious.kafka.common.message.SaslHandshakeResponseData;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.RequestFilterResult;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionStage;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import lombok.NonNull;

import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles SASL authentication on the server side for client connections.
 * This class encapsulates the logic for SASL handshake and authentication in a client
 * authentication flow, returning structured results.
 */
public class SaslServerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SaslServerHandler.class);
    /**
     * Protocol name passed to Sasl.createSaslServer. No server name or properties are supplied.
     */
    private static final String GATEWAY_SASL_PROTOCOL_NAME = "gateway-kafka";
    /**
     * Variants accepted and advertised when the configured mechanism is the generic SCRAM one. The
     * list order is the advertised order.
     */
    private static final List<String> SUPPORTED_SCRAM_MECHANISMS = List.of("SCRAM-SHA-256", "SCRAM-SHA-512");
    private final Map<String, AuthenticateCallbackHandler> validatorCallbackHandler;
    private final String serverAuthMechanism;
    private final AuthMetricsRecorder recorder;
    /**
     * Non-null only between a successful init and the end of the exchange, whether it succeeds or
     * fails. Null means no handshake is in progress.
     */
    private SaslServer saslServer;


    public SaslServerHandler(final AuthSwapFilterConfig authSwapConfig, final AuthMetricsRecorder recorder) {
        this(authSwapConfig.validatorCallbackHandler(), authSwapConfig.config().clientAuth().sasl().mechanism(), recorder);
    }

    public SaslServerHandler(final Map<String, AuthenticateCallbackHandler> validatorCallbackHandler,
                            final String serverAuthMechanism,
                            final AuthMetricsRecorder recorder) {
        this.validatorCallbackHandler = validatorCallbackHandler;
        this.serverAuthMechanism = serverAuthMechanism;
        this.recorder = recorder;
    }

    /**
     * Matching is by exact, case-sensitive string. With the generic SCRAM name configured, a
     * request for "SCRAM-SHA-512" passes. With "PLAIN" configured, only "PLAIN" passes.
     */
    private boolean isMechanismSupported(final String mechanism) {
        // When SCRAM is configured, allow any supported SCRAM variant
        boolean isScramWithSupportedVariant = serverAuthMechanism.equals(SupportedSaslMechanism.SCRAM.getMechanism())
                && SUPPORTED_SCRAM_MECHANISMS.contains(mechanism);
        boolean isExactMatch = serverAuthMechanism.equals(mechanism);

        return isScramWithSupportedVariant || isExactMatch;
    }

    /**
     * Returns the mechanisms the server supports, for the SaslHandshakeResponse's
     * "mechanisms" array.
     *
     * <p>For SCRAM gateways, returns all supported SCRAM variants. For non-SCRAM gateways,
     * returns the configured mechanism.</p>
     */
    private List<String> advertisedMechanisms() {
        // Lists what a client can retry with after UNSUPPORTED_SASL_MECHANISM. For the generic
        // SCRAM name that is the concrete variants, never the generic name.
        return serverAuthMechanism.equals(SupportedSaslMechanism.SCRAM.getMechanism())
                ? SUPPORTED_SCRAM_MECHANISMS
                : List.of(serverAuthMechanism);
    }

    /**
     * Any init error records a failure, short-circuits an error response and closes the
     * connection. On success only the requested mechanism is echoed back.
     */
    public CompletionStage<RequestFilterResult> buildHandshakeResponse(Errors initError, final String mechanism, final FilterContext context) {
        if (initError != Errors.NONE) {
            recorder.incrementClientAuthFailure(context.getVirtualClusterName());
            SaslHandshakeResponseData errorResponse = new SaslHandshakeResponseData()
                    .setErrorCode(initError.code());
            if (initError == Errors.UNSUPPORTED_SASL_MECHANISM) {
                // Tell the client which mechanisms the server supports
                errorResponse.setMechanisms(advertisedMechanisms());
            }
            return context.requestFilterResultBuilder()
                    .shortCircuitResponse(errorResponse)
                    .withCloseConnection()
                    .completed();
        }

        // Success response - advertise the mechanism accepted for this handshake
        LOGGER.atDebug()
                .addKeyValue("channel", context.channelDescriptor())
                .addKeyValue("mechanism", mechanism)
                .log("SASLHandshake request completed successfully. Setting SASL state to AUTHENTICATING");

        return context.requestFilterResultBuilder()
                .shortCircuitResponse(
                        new SaslHandshakeResponseData()
                                .setErrorCode(Errors.NONE.code())
                                .setMechanisms(List.of(mechanism))
                )
                .completed();
    }

    /**
     * The checks run in this order, so a second handshake during an open exchange gets
     * ILLEGAL_SASL_STATE even for a supported mechanism.
     */
    public Errors initSaslServer(final String mechanism, final FilterContext context) {
        // Reject if SASL server already exists (duplicate handshake not allowed)
        if (saslServer != null) {
            LOGGER.atError()
                    .addKeyValue("channel", context.channelDescriptor())
                    .addKeyValue("saslMechanism", mechanism)
                    .log("SASL handshake request failed due to a not null SASL server (ILLEGAL_SASL_STATE)");
            return Errors.ILLEGAL_SASL_STATE;
        }

        if (!isMechanismSupported(mechanism)) {
            LOGGER.atError()
                    .addKeyValue("channel", context.channelDescriptor())
                    .addKeyValue("saslMechanism", mechanism)
                    .addKeyValue("supportedMechanism", serverAuthMechanism)
                    .log("SASL handshake request failed due to unsupported SASL mechanism");
            return Errors.UNSUPPORTED_SASL_MECHANISM;
        }

        try {
            // The callback handler is looked up by the requested mechanism, not the configured
            // one. Each accepted SCRAM variant therefore needs its own map entry.
            this.saslServer = Sasl.createSaslServer(mechanism, GATEWAY_SASL_PROTOCOL_NAME, null, null, validatorCallbackHandler.get(mechanism));
            // Null when no SASL server factory serves the mechanism, e.g. the generic SCRAM name.
            return saslServer != null ? Errors.NONE : Errors.UNSUPPORTED_SASL_MECHANISM;
        } catch (Exception e) {
            // Any creation failure becomes UNKNOWN_SERVER_ERROR. Only the exception message is
            // logged, not the stack trace.
            LOGGER.error("SASL handshake request failed for channel: {} with mechanism: {} due to error: {}",
                    context.channelDescriptor(), mechanism, e.getMessage());
            return Errors.UNKNOWN_SERVER_ERROR;
        }
    }

    public ClientAuthenticationResult validateClientCredentials(final SaslAuthenticateRequestData request,
                                                                final FilterContext context) {
        LOGGER.atDebug()
                .addKeyValue("channel", context.channelDescriptor())
                .log("Validating client credentials");
        // Reached when no handshake succeeded, or the previous exchange already completed or
        // failed.
        if (saslServer == null) {
            LOGGER.atError()
                    .addKeyValue("channel", context.channelDescriptor())
                    .log("SASL authenticate request failed as the SASL Server is null");
            return ClientAuthenticationResult.failed(Errors.ILLEGAL_SASL_STATE,
                    new SaslAuthenticationException("Unexpected SASL request"));
        }

        try {
            byte[] authBytes = saslServer.evaluateResponse(request.authBytes());

            if (saslServer.isComplete()) {
                String clientId = saslServer.getAuthorizationID();
                // Read before dispose(), since negotiated properties are tied to the live
                // SaslServer. A missing property gives null.
                Long sessionLifetimeMs = (Long) saslServer.getNegotiatedProperty("CREDENTIAL.LIFETIME.MS");

                // Clean up after successful authentication
                saslServer.dispose();
                // Clearing the field lets a later re-authentication handshake pass the duplicate
                // check in initSaslServer.
                saslServer = null;

                if (sessionLifetimeMs == null) {
                    // Authentication complete, no session lifetime
                    LOGGER.atDebug()
                            .addKeyValue("channel", context.channelDescriptor())
                            .addKeyValue("clientId", clientId)
                            .log("SASLAuthenticateRequest completed successfully. Setting SASL state to COMPLETE");
                    return ClientAuthenticationResult.success(clientId, null, authBytes);
                }

                // Authentication complete with session lifetime
                LOGGER.atDebug()
                        .addKeyValue("channel", context.channelDescriptor())
                        .addKeyValue("clientId", clientId)
                        .addKeyValue("sessionLifetimeMs", sessionLifetimeMs)
                        .log("Successfully authenticated incoming bytes");
                return ClientAuthenticationResult.success(clientId, sessionLifetimeMs, authBytes);
            }

            // Authentication challenge in progress
            LOGGER.atDebug()
                    .addKeyValue("channel", context.channelDescriptor())
                    .log("SASL authenticate request continued with challenge");
            // A challenge never carries a lifetime. The server stays alive for the next round.
            return ClientAuthenticationResult.challenge(null, authBytes);
        } catch (Exception e) {
            LOGGER.atError()
                    .addKeyValue("channel", context.channelDescriptor())
                    .setCause(e)
                    .log("SASL authenticate request failed");
            // Clean up on failure - remove the failed SaslServer
            disposeSaslServerQuietly();
            return ClientAuthenticationResult.failed(Errors.SASL_AUTHENTICATION_FAILED, e);
        }
    }

    /**
     * Disposes the SaslServer quietly, logging any exception as a warning.
     * This is used when authentication fails to clean up the SASL server state.
     */
    private void disposeSaslServerQuietly() {
        // Safe to call more than once.
        if (saslServer == null) {
            return;
        }
        try {
            saslServer.dispose();
        } catch (SaslException e) {
            LOGGER.warn("Error disposing SASL server", e);
        }
        // Cleared even when dispose() threw, so the handler never keeps a failed server.
        saslServer = null;
    }

    /**
     * Enum representing the state of SASL authentication.
     */
    public enum State {
        /** Authentication completed successfully */
        SUCCESS,
        /** Authentication failed */
        FAILED,
        /** Authentication challenge - more back and forth required */
        CHALLENGE;

        public boolean success() {
            return this == SUCCESS;
        }

        public boolean failed() {
            return this == FAILED;
        }

        public boolean challenge() {
            return this == CHALLENGE;
        }
    }

    /**
     * Result class for client authentication. Handles three scenarios:
     * success (authentication complete with credential session info), challenge
     * (more authentication steps required), and failed (authentication failed
     * with error details). Use the static factory methods to construct instances.
     */
    public record ClientAuthenticationResult(
            State state,
            byte[] authBytes,
            String clientId,
            Long sessionLifetimeMs,
            Errors error,
            Exception exception
    ) {
        /**
         * Creates a successful authentication result with credential session information.
         *
         * @param clientId The authenticated client's authorization id
         * @param sessionLifetimeMs The lifetime of the client to gateway credential session in milliseconds, can be null
         * @param authBytes The authentication bytes to send back to the client
         * @return A successful authentication result
         */
        public static ClientAuthenticationResult success(String clientId, Long sessionLifetimeMs, final byte[] authBytes) {
            return new ClientAuthenticationResult(
                    State.SUCCESS,
                    authBytes,
                    clientId,
                    sessionLifetimeMs,
                    null,
                    null
            );
        }

        /**
         * Creates a challenge authentication result.
         * This indicates that more authentication exchanges are needed.
         *
         * @param sessionLifetimeMs The lifetime of the client to gateway credential session in milliseconds, can be null
         * @param authBytes The authentication bytes to send back to the client
         * @return A challenge authentication result
         */
        public static ClientAuthenticationResult challenge(Long sessionLifetimeMs, final byte[] authBytes) {
            return new ClientAuthenticationResult(
                    State.CHALLENGE,
                    authBytes,
                    null,
                    sessionLifetimeMs,
                    null,
                    null
            );
        }

        /**
         * Creates a failed authentication result.
         * This indicates that authentication has failed and the client should be rejected.
         *
         * @param error The Kafka error code to return to the client
         * @param exception Optional exception with additional error details
         * @return A failed authentication result
         */
        public static ClientAuthenticationResult failed(Errors error, Exception exception) {
            return new ClientAuthenticationResult(
                    State.FAILED,
                    null,
                    null,
                    null,
                    error,
                    exception
            );
        }

        /**
         * Written out because a record's generated equals compares arrays by reference.
         * Arrays.equals compares authBytes by content.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof ClientAuthenticationResult other)) return false;
            return state == other.state &&
                    Arrays.equals(authBytes, other.authBytes) &&
                    Objects.equals(clientId, other.clientId) &&
                    Objects.equals(sessionLifetimeMs, other.sessionLifetimeMs) &&
                    error == other.error &&
                    Objects.equals(exception, other.exception);
        }
        @Override
        public int hashCode() {
            // Hashes authBytes by content, consistent with equals.
            return Objects.hash(state, Arrays.hashCode(authBytes), clientId, sessionLifetimeMs, error, exception);
        }

        @Override
        public @NonNull String toString() {
            // Prints authBytes element by element rather than the array identity.
            return "ClientAuthenticationResult{" +
                    "state=" + state +
                    ", authBytes=" + Arrays.toString(authBytes) +
                    ", clientId=" + clientId +
                    ", sessionLifetimeMs=" + sessionLifetimeMs +
                    ", error=" + error +
                    ", exception=" + exception +
                    '}';
        }
    }


}
