package io.confluent.gateway.filter.authswap.client;

import io.confluent.gateway.common.security.SupportedSaslMechanism;
import io.confluent.gateway.filter.authswap.Session;
import io.confluent.gateway.filter.authswap.client.sasl.SaslServerHandler;
import io.confluent.gateway.filter.authswap.config.AuthSwapFilterConfig;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateRequestData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateResponseData;
import io.kroxylicious.kafka.common.message.SaslHandshakeRequestData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.authentication.Principal;
import io.kroxylicious.proxy.authentication.Subject;
import io.kroxylicious.proxy.authentication.User;
import io.kroxylicious.proxy.filter.FilterContext;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client auth processor for use when the configured client authentication is
 * SASL. This class handles the complete SASL handshake and authentication
 * flow, including session lifetime validation and re-authentication.
 *
 * State Flow:
 * - PENDING -> HANDSHAKE_DONE : When SaslHandshake request is received
 * - HANDSHAKE_DONE -> AUTHENTICATED : When SaslAuthenticate request succeeds
 * - AUTHENTICATED -> (stays AUTHENTICATED): Subsequent requests pass through
 * - AUTHENTICATED -> PENDING -> HANDSHAKE_DONE : On re-authentication
 *
 * Re-Authentication Flow (when client's session expires):
 * 1. Client sends new SaslHandshake -> State transitions to HANDSHAKE_DONE
 * 2. Client sends SaslAuthenticate -> State transitions to AUTHENTICATED
 * 3. If handshake fails during re-auth -> Connection is closed
 */
public class SaslClientAuthProcessor extends AbstractClientAuthProcessor {
    /**
     * Holds the SASL state of this processor; each request is dispatched on it in authenticate().
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SaslClientAuthProcessor.class);
    private final SaslServerHandler saslServerHandler;
    private final String mechanism;
    /**
     * Read each time a successful SASL_AUTHENTICATE response is built, not at construction. With
     * the config constructor this means the current config value is used.
     */
    private final Supplier<Long> connectionsMaxReAuthMs;
    
    // When true, the final SASL_AUTHENTICATE response is not built here
    private final boolean forwardSaslBytes;

    /**
     * Every failure built here carries SASL_AUTHENTICATE_FAILED. A null message leaves the error
     * message field unset rather than setting it to null.
     */
    private final FailureResponseBuilder<SaslAuthenticateResponseData> failureResponseBuilder =
            errorMessage -> {
                SaslAuthenticateResponseData failureResponse = new SaslAuthenticateResponseData()
                        .setErrorCode(Errors.SASL_AUTHENTICATION_FAILED.code());
                if (errorMessage != null) {
                    failureResponse.setErrorMessage(errorMessage);
                }
                return failureResponse;
            };

    /**
     * Enumeration representing the different states of the SASL authentication process.
     */
    private enum State {
        /**
         * Initial state when no SASL handshake has been initiated.
         */
        PENDING,

        /**
         * State after a SASL handshake is received, but before authentication completes.
         */
        HANDSHAKE_DONE,

        /**
         * State after SASL authentication has completed successfully.
         */
        AUTHENTICATED
    }

    /**
     * Only these moves happen: PENDING to HANDSHAKE_DONE on SASL_HANDSHAKE, HANDSHAKE_DONE to
     * AUTHENTICATED on success, and AUTHENTICATED to PENDING on a re-authentication handshake.
     */
    private State saslState = State.PENDING;

    /**
     * Creates a new SaslClientAuthProcessor with the given configuration.
     *
     * @param config The authentication swap filter configuration containing SASL settings
     * @param session The session associated with this client
     * @param recorder The metrics recorder for authentication events
     */
    public SaslClientAuthProcessor(AuthSwapFilterConfig config, Session session, final AuthMetricsRecorder recorder) {
        // The supplier reads the config again on every call, so the re-authentication interval can
        // change between authentications.
        this(
                config.validatorCallbackHandler(),
                config.config().clientAuth().sasl().mechanism(),
                () -> config.config().clientAuth().connectionsMaxReAuthMs(),
                session,
                recorder,
                false
        );
    }

    /**
     * Creates a new SaslClientAuthProcessor with explicit parameters and a fixed reauth value.
     *
     * @param validatorCallbackHandler Map of SASL mechanism to callback handler for validation
     * @param mechanism The SASL mechanism supported by this processor
     * @param connectionsMaxReAuthMs The maximum re-authentication interval in milliseconds
     * @param session The session associated with this client
     * @param recorder The metrics recorder for authentication events
     */
    public SaslClientAuthProcessor(
            final Map<String, AuthenticateCallbackHandler> validatorCallbackHandler,
            final String mechanism,
            final Long connectionsMaxReAuthMs,
            Session session,
            final AuthMetricsRecorder recorder) {
        // A fixed value is wrapped in a supplier so that every constructor ends in the same
        // private one.
        this(validatorCallbackHandler, mechanism, () -> connectionsMaxReAuthMs, session, recorder, false);
    }

    /**
     * Creates a new SaslClientAuthProcessor with explicit parameters and optional
     * SASL byte forwarding.
     *
     * @param validatorCallbackHandler Map of SASL mechanism to callback handler for validation
     * @param mechanism The SASL mechanism supported by this processor
     * @param connectionsMaxReAuthMs The maximum re-authentication interval in milliseconds
     * @param session The session associated with this client
     * @param recorder The metrics recorder for authentication events
     * @param forwardSaslBytes If true, the final SASL response is not built by this processor
     */
    public SaslClientAuthProcessor(
            final Map<String, AuthenticateCallbackHandler> validatorCallbackHandler,
            final String mechanism,
            final Long connectionsMaxReAuthMs,
            Session session,
            final AuthMetricsRecorder recorder,
            boolean forwardSaslBytes) {
        this(validatorCallbackHandler, mechanism, () -> connectionsMaxReAuthMs, session, recorder, forwardSaslBytes);
    }

    /**
     * Creates a new SaslClientAuthProcessor with explicit parameters and a Supplier for connectionsMaxReAuthMs.
     * The Supplier allows for runtime resolution of the re-authentication interval.
     *
     * @param validatorCallbackHandler Map of SASL mechanism to callback handler for validation
     * @param mechanism The SASL mechanism supported by this processor
     * @param connectionsMaxReAuthMs Supplier providing the maximum re-authentication interval in milliseconds
     * @param session The session associated with this client
     * @param recorder The metrics recorder for authentication events
     * @param forwardSaslBytes If true, the final SASL response is not built by this processor
     */
    private SaslClientAuthProcessor(
            final Map<String, AuthenticateCallbackHandler> validatorCallbackHandler,
            final String mechanism,
            final Supplier<Long> connectionsMaxReAuthMs,
            Session session,
            final AuthMetricsRecorder recorder,
            boolean forwardSaslBytes) {
        super(session, recorder);
        this.mechanism = mechanism;
        this.connectionsMaxReAuthMs = connectionsMaxReAuthMs;
        this.forwardSaslBytes = forwardSaslBytes;
        // The handler gets the same mechanism and recorder, so its failure counts land in the same
        // metrics as this class's.
        this.saslServerHandler = new SaslServerHandler(validatorCallbackHandler, mechanism, recorder);
    }

    /**
     * Determines if a request should be intercepted for authentication purposes.
     * Returns true for:
     * - SASL_HANDSHAKE and SASL_AUTHENTICATE API keys (always intercepted)
     * - Any request when not yet fully authenticated (saslState != AUTHENTICATED)
     */
    @Override
    protected boolean shouldInterceptForAuthentication(ApiKeys apiKey, short apiVersion) {
        // Always intercept SASL handshake and authenticate requests
        if (apiKey == ApiKeys.SASL_HANDSHAKE || apiKey == ApiKeys.SASL_AUTHENTICATE) {
            // Still true after AUTHENTICATED, so a re-authentication handshake reaches
            // authenticate() and not the upstream broker.
            return true;
        }
        // Intercept any request during authentication phases (not yet fully authenticated)
        // Only pass through requests when SASL authentication is complete
        return saslState != State.AUTHENTICATED;
    }

    /**
     * The API key is not consulted; only the session decides whether re-authentication is due.
     */
    @Override
    protected boolean shouldInterceptForReAuthentication(ApiKeys apiKey, short apiVersion) {
        // Reauthentication is checked for all API keys
        return session.shouldClientReauthenticate();
    }


    /**
     * Processes a SASL authentication request.
     * Validates the client's credentials and completes the authentication process.
     *
     * @param header The request header
     * @param request The SASL authentication request
     * @param context The filter context
     * @return A completion stage containing the authentication result as a ClientAuthenticationResult
     */
    private CompletionStage<SaslServerHandler.ClientAuthenticationResult> onSaslAuthenticateRequest(final RequestHeaderData header,
                                                                                                    final SaslAuthenticateRequestData request,
                                                                                                    final FilterContext context) {
        // Failures have already disposed the handler's SaslServer. A later SASL_AUTHENTICATE then
        // comes back as an ILLEGAL_SASL_STATE failure.
        SaslServerHandler.ClientAuthenticationResult authResult = saslServerHandler.validateClientCredentials(request, context);
        if (authResult.state() == SaslServerHandler.State.SUCCESS) {
            recorder.incrementClientAuthSuccess(context.getVirtualClusterName());
            // Must run before the caller's thenApply, which reads the id back through
            // getIncomingClientId().
            setIncomingClientId(authResult.clientId());
            
            // Update session lifetime for reauthentication timer
            session.updateClientToGatewaySession(authResult.sessionLifetimeMs());

            // Create a Subject with the User principal
            Subject subject = new Subject(new Principal[]{new User(authResult.clientId())});
            // The Subject holds only the User principal for the authorization id the SaslServer
            // returned.
            context.clientSaslAuthenticationSuccess(mechanism, subject);

            LOGGER.atDebug()
                    .addKeyValue("channel", context.channelDescriptor())
                    .addKeyValue("sessionLifetimeMs", authResult.sessionLifetimeMs())
                    .log("SASL authenticate request completed with session lifetime");
            // Mark state as authenticated after successful authentication
            saslState = State.AUTHENTICATED;
        } else if (authResult.state().failed()) {
            // Only FAILED counts here. A CHALLENGE result records neither success nor failure.
            recorder.incrementClientAuthFailure(context.getVirtualClusterName());
        }

        // The future is already complete, so the caller's thenApply runs on this thread, straight
        // after the state and session updates above.
        return CompletableFuture.completedStage(authResult);
    }

    /**
     * Processes authentication requests during the authentication phase,
     * dispatching on the current SASL state.
     *
     * @param apiKey The API key of the request
     * @param header The request header
     * @param request The actual request
     * @param context The filter context
     * @return A completion stage containing the authentication result as an AuthResult
     */
    @Override
    public CompletionStage<AuthResult> authenticate(final ApiKeys apiKey, final RequestHeaderData header,
                                                    final ApiMessage request, final FilterContext context) {
        // The switch covers every State, so there is no default branch.
        return switch (saslState) {
            case PENDING -> handleHandshakeStateForAuth(apiKey, header, request, context);
            case HANDSHAKE_DONE -> handleAuthenticateStateForAuth(apiKey, header, request, context);
            case AUTHENTICATED -> handleCompleteStateForAuth(apiKey, header, request, context);
        };
    }

    /**
     * Handles authentication in the PENDING state.
     * This state expects SASL_HANDSHAKE requests.
     * Transitions to HANDSHAKE_DONE state.
     *
     * @param apiKey The API key of the request
     * @param header The request header
     * @param request The actual request
     * @param context The filter context
     * @return A completion stage containing the authentication result as an AuthResult
     */
    private CompletionStage<AuthResult> handleHandshakeStateForAuth(ApiKeys apiKey, RequestHeaderData header,
                                                                    ApiMessage request, FilterContext context) {
        // In PENDING only a handshake is accepted. Anything else fails with ILLEGAL_SASL_STATE and
        // counts as a client auth failure.
        if (apiKey != ApiKeys.SASL_HANDSHAKE) {
            recorder.incrementClientAuthFailure(context.getVirtualClusterName());
            return CompletableFuture.completedStage(AuthResult.failure(
                    new IllegalStateException("Unexpected request: " + apiKey + " while expecting SASL_HANDSHAKE"),
                    Errors.ILLEGAL_SASL_STATE.code()
            ));
        }

        // Mark state as HANDSHAKE_DONE once the handshake is received
        saslState = State.HANDSHAKE_DONE;
        LOGGER.atDebug()
                .addKeyValue("channel", context.channelDescriptor())
                .addKeyValue("apiKey", apiKey)
                .addKeyValue("apiVersion", header.requestApiVersion())
                .log("SASL_HANDSHAKE received in HANDSHAKE_REQUEST state, transitioning to AUTHENTICATE");
        // The state is already HANDSHAKE_DONE at this point, even when init fails. Error handshake
        // responses close the connection.
        try {
            // A request that is not a SaslHandshakeRequestData throws here. The catch below
            // reports it as SASL_AUTHENTICATION_FAILED.
            final SaslHandshakeRequestData handshakeRequest = (SaslHandshakeRequestData) request;
            Errors initError = saslServerHandler.initSaslServer(handshakeRequest.mechanism(), context);
            
            // When forwarding SASL bytes, don't send a handshake response to the client
            if (forwardSaslBytes && initError == Errors.NONE) {
                // Only a successful init skips the handshake response. An init error falls
                // through, so the client still gets an error response and the connection closes.
                return CompletableFuture.completedStage(AuthResult.success(getIncomingClientId()));
            }
            
            // buildHandshakeResponse records the failure metric itself when initError is not NONE.
            // The catch below counts only exceptions thrown before this.
            return saslServerHandler.buildHandshakeResponse(initError, handshakeRequest.mechanism(), context)
                    .thenApply(AuthResult::continueWithResponse)
                    .exceptionally(throwable -> AuthResult.failure(throwable, Errors.SASL_AUTHENTICATION_FAILED.code()));
        } catch (Exception e) {
            recorder.incrementClientAuthFailure(context.getVirtualClusterName());
            return CompletableFuture.completedStage(AuthResult.failure(e, Errors.SASL_AUTHENTICATION_FAILED.code()));
        }
    }

    /**
     * Handles authentication in the HANDSHAKE_DONE state.
     * This state expects SASL_AUTHENTICATE requests.
     * Transitions to AUTHENTICATED state after successful authentication.
     *
     * @param apiKey The API key of the request
     * @param header The request header
     * @param request The actual request
     * @param context The filter context
     * @return A completion stage containing the authentication result as an AuthResult
     */
    private CompletionStage<AuthResult> handleAuthenticateStateForAuth(ApiKeys apiKey, RequestHeaderData header,
                                                                       ApiMessage request, FilterContext context) {
        if (apiKey == ApiKeys.SASL_AUTHENTICATE) {
            try {
                SaslAuthenticateRequestData authRequest = (SaslAuthenticateRequestData) request;
                // The stage from onSaslAuthenticateRequest is already complete, so this mapping
                // runs synchronously.
                return onSaslAuthenticateRequest(header, authRequest, context)
                        .thenApply(authResult -> {
                            if (authResult.state().success()) {
                                // Mark state as AUTHENTICATED after successful authentication
                                saslState = State.AUTHENTICATED;

                                // When forwarding SASL bytes, don't build the final SASL_AUTHENTICATE
                                // response here. For SCRAM, the server's final message
                                // (authBytes) is still passed along.
                                if (forwardSaslBytes) {
                                    // Only SCRAM sends a server-final message inside the
                                    // successful exchange. Other mechanisms forward null.
                                    byte[] serverFinal = SupportedSaslMechanism.isScram(mechanism)
                                            ? authResult.authBytes()
                                            : null;
                                    return AuthResult.successForwarding(getIncomingClientId(), serverFinal);
                                }

                                // Built lazily. The remaining time is computed when the response
                                // is built, from the lifetime stored in the session and the
                                // interval read at that moment.
                                ResponseBuilder<SaslAuthenticateResponseData> responseBuilder = () -> {
                                    // Calculate remaining session time using session lifetime supplier
                                    long currentSessionLifetime = session.calculateRemainingSessionTimeMs(
                                                    connectionsMaxReAuthMs.get(), context);

                                    return new SaslAuthenticateResponseData()
                                            .setAuthBytes(authResult.authBytes())
                                            .setErrorCode(Errors.NONE.code())
                                            .setSessionLifetimeMs(currentSessionLifetime);
                                };

                                // Both builders are handed over. The failure builder always yields
                                // a SASL_AUTHENTICATION_FAILED response.
                                return AuthResult.successWithResponseBuilder(
                                        getIncomingClientId(),
                                        responseBuilder,
                                        failureResponseBuilder
                                );
                            } else if (authResult.state().challenge()) {
                                // Challenge - create a continuation response
                                return AuthResult.continueWithResponse(
                                        context.requestFilterResultBuilder()
                                                .shortCircuitResponse(
                                                        new SaslAuthenticateResponseData()
                                                                .setAuthBytes(authResult.authBytes())
                                                                .setErrorCode(Errors.NONE.code())
                                                )
                                                .build()
                                );
                            } else {
                                // Auth failed
                                String errorMessage = null;
                                // With no usable message the Throwable carries null, and the
                                // client gets no error text.
                                if (authResult.exception() != null && authResult.exception().getMessage() != null) {
                                    errorMessage = authResult.exception().getMessage();
                                }
                                // authResult.error() is not used; every failure from the handler
                                // is reported as SASL_AUTHENTICATION_FAILED. The state stays
                                // HANDSHAKE_DONE.
                                return AuthResult.failure(new Throwable(errorMessage), Errors.SASL_AUTHENTICATION_FAILED.code());
                            }
                        });
            } catch (Exception e) {
                // Catches a failed cast and anything thrown synchronously by credential
                // validation.
                LOGGER.atError()
                        .addKeyValue("channel", context.channelDescriptor())
                        .setCause(e)
                        .log("Exception during SASL_AUTHENTICATE handling");
                return CompletableFuture.completedStage(AuthResult.failure(e, Errors.SASL_AUTHENTICATION_FAILED.code()));
            }
        }
        // In HANDSHAKE_DONE any key other than SASL_AUTHENTICATE fails with ILLEGAL_SASL_STATE and
        // counts as a client auth failure.
        recorder.incrementClientAuthFailure(context.getVirtualClusterName());
        return CompletableFuture.completedStage(AuthResult.failure(
                new IllegalStateException("Expected SASL_AUTHENTICATE but got " + apiKey),
                Errors.ILLEGAL_SASL_STATE.code()
        ));
    }

    /**
     * Handles requests in the AUTHENTICATED state.
     *
     * <ul>
     *   <li>SASL_HANDSHAKE: start client re-authentication</li>
     *   <li>Any other API: fail, closing the channel</li>
     * </ul>
     *
     * @param apiKey The API key of the request
     * @param header The request header
     * @param request The actual request
     * @param context The filter context
     * @return A completion stage containing the authentication result as an AuthResult
     */
    private CompletionStage<AuthResult> handleCompleteStateForAuth(ApiKeys apiKey, RequestHeaderData header,
                                                                   ApiMessage request, FilterContext context) {
        // The handler disposed and cleared its SaslServer after the last success, so its
        // duplicate-handshake check lets this new handshake through.
        if (apiKey == ApiKeys.SASL_HANDSHAKE) {
            LOGGER.atInfo()
                    .addKeyValue("channel", context.channelDescriptor())
                    .addKeyValue("apiKey", apiKey)
                    .log("SASL_HANDSHAKE received in COMPLETE state, starting client re-authentication");

            // Start re-authentication: transition back to PENDING state
            saslState = State.PENDING;

            // Handle the handshake as in the initial flow
            return handleHandshakeStateForAuth(apiKey, header, request, context);
        }

        // Unexpected request in AUTHENTICATED state - close the channel
        LOGGER.atError()
                .addKeyValue("channel", context.channelDescriptor())
                .addKeyValue("apiKey", apiKey)
                .log("Unexpected request in COMPLETE state for channel: " +
                        "only SASL_HANDSHAKE is expected to trigger re-authentication, closing channel");
        // Reached, for example, by a SASL_AUTHENTICATE after authentication completed, or by a
        // non-handshake request while re-authentication is due. This path records no failure
        // metric.
        return CompletableFuture.completedStage(AuthResult.failure(
                new IllegalStateException("Unexpected request " + apiKey + " in COMPLETE state"),
                Errors.UNKNOWN_SERVER_ERROR.code()
        ));
    }

}
