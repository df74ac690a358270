/*
 * Runs the gateway's own SASL login to a Kafka cluster on behalf of an incoming client.
 * authenticate chains three stages: a SaslHandshake for the configured mechanism, then a
 * credential exchange through the secret store that initializes the SaslClientHandler, then
 * SaslAuthenticate rounds that continue until the handler reports completion. The handler and
 * originalExchangedClientId are state kept on the instance between calls, so the first exchanged
 * principal is pinned and later re-authentications are checked against it. A successful round
 * disposes the handler and counts a success; failures passed to cleanupResourcesOnFailure dispose
 * it and count a failure.
 */
package io.confluent.gateway.filter.authswap.cluster;

import io.confluent.gateway.common.security.ClusterAuth;
import io.confluent.gateway.filter.authswap.Session;
import io.confluent.gateway.filter.authswap.cluster.sasl.SaslClientHandler;
import io.confluent.gateway.filter.authswap.config.AuthSwapFilterConfig;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;
import io.confluent.gateway.filter.authswap.metrics.AuthSwapMeter;
import io.confluent.gateway.filter.authswap.secretstore.Credential;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateRequestData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateResponseData;
import io.kroxylicious.kafka.common.message.SaslHandshakeRequestData;
import io.kroxylicious.kafka.common.message.SaslHandshakeResponseData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.kafka.common.utils.Utils;
import io.kroxylicious.proxy.filter.FilterContext;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.errors.IllegalSaslStateException;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.errors.UnsupportedSaslMechanismException;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SaslClusterAuthProcessor handles gateway-to-cluster authentication using the
 * SASL mechanism configured in the ClusterAuth settings.
 *
 * Key responsibilities:
 * - Performing the SASL handshake with the cluster
 * - Exchanging the incoming client's credential via the secret store and
 * initializing the SaslClient with the exchanged credential
 * - Running the SASL authenticate exchange with the cluster
 * - Ensuring the exchanged principal stays the same across re-authentications
 * - Recording success and failure metrics for cluster authentication
 */
public class SaslClusterAuthProcessor implements ClusterAuthProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SaslClusterAuthProcessor.class);
    /**
     * Sent as the client id on every handshake and authenticate header this class builds, in place
     * of the incoming client's id.
     */
    private static final String GATEWAY_CLIENT_ID = "gateway";

    /**
     * Maps the incoming client id to the credential the gateway presents to the cluster; its type
     * also becomes a tag on the latency metric.
     */
    private final SecretStore<?> secretStore;

    /**
     * Holds the SASL client between rounds. isInitialized decides whether a credential exchange is
     * needed, isComplete decides whether more tokens are expected, and dispose resets it after
     * success or failure.
     */
    private final SaslClientHandler saslClientHandler;
    /**
     * Receives the broker's session lifetime and answers both interception questions, so this
     * processor holds no lifetime state of its own.
     */
    private final Session session;
    /**
     * Read once at construction from clusterAuth.sasl(); it is sent in the handshake and quoted in
     * handshake error messages.
     */
    private final String clientAuthMechanism;
    private final AuthMetricsRecorder recorder;
    /**
     * Empty until the first credential exchange. It then holds the exchanged username, which later
     * exchanges on this instance must match.
     */
    private String originalExchangedClientId;

    /**
     * Unpacks the filter config into the secret store, login callback handler and cluster auth
     * settings, then delegates to the full constructor.
     */
    public SaslClusterAuthProcessor(
        AuthSwapFilterConfig authSwapConfig,
        Session session,
        AuthMetricsRecorder recorder
    ) {
        this(authSwapConfig.secretStore(),
            authSwapConfig.loginCallbackHandler(),
            authSwapConfig.config().clusterAuth(),
            session,
            recorder
        );
    }

    /**
     * Requires clusterAuth.sasl() to be non-null, because the mechanism is read from it here; the
     * factory only chooses this class when a SASL block is present.
     */
    public SaslClusterAuthProcessor(
        SecretStore<?> secretStore,
        AuthenticateCallbackHandler loginCallbackHandler,
        ClusterAuth clusterAuth,
        Session session,
        AuthMetricsRecorder recorder
    ) {
        this.secretStore = secretStore;
        // The handler is built once per processor and reused across re-authentications; dispose
        // resets it rather than replacing it.
        this.saslClientHandler = new SaslClientHandler(loginCallbackHandler, clusterAuth);
        this.session = session;
        this.recorder = recorder;
        this.clientAuthMechanism = clusterAuth.sasl().mechanism();
    }

    /**
     * Each stage runs only after the previous one succeeds, so a failed handshake skips both the
     * credential exchange and the authenticate request, and the returned stage fails with that
     * error.
     */
    @Override
    public CompletionStage<AuthData> authenticate(
        final FilterContext context, final String incomingClientId) {

        return sendHandshakeRequest(context)
            .thenCompose(response -> processHandshakeResponse(response, incomingClientId, context))
            .thenCompose(saslRequest -> sendSaslAuthenticateRequest(saslRequest, context));
    }

    @Override
    public CompletionStage<AuthData> handleClusterAuthenticateResponse(
        final Object responseEvent, final FilterContext context) {

        // A non-SASL event throws IllegalArgumentException synchronously instead of returning a
        // failed stage, and no failure metric is recorded for it.
        if (responseEvent instanceof SaslAuthenticateResponseData saslResponse) {
            return handleBrokerSaslAuthenticateResponse(saslResponse, context);
        } else {
            throw new IllegalArgumentException("Expected SaslAuthenticateResponseData but got: " +
                responseEvent.getClass());
        }
    }

    /**
     * Send a request to Kafka to initialize SASL Handshake.
     *
     * @return a CompletionStage containing the handshake response
     */
    private CompletionStage<SaslHandshakeResponseData> sendHandshakeRequest(
        final FilterContext context) {
        // The handshake asks for the configured mechanism only; the broker's reply lists its
        // enabled mechanisms, which createHandshakeException quotes when the mechanism is refused.
        final var saslHandshakeRequestData = new SaslHandshakeRequestData()
            .setMechanism(clientAuthMechanism);

        final var requestHeader = createRequestHeader(
            ApiKeys.SASL_HANDSHAKE,
            ApiKeys.SASL_HANDSHAKE.latestVersion(),
            GATEWAY_CLIENT_ID
        );

        // The broker's reply is copied into a CompletableFuture so the thenCompose chain in
        // authenticate can continue from it.
        return toCompletableFuture(context.sendRequest(requestHeader, saslHandshakeRequestData));
    }

    /**
     * Process the handshake response and initiate the SASL client and initialize
     * the SASL exchange with the cluster.
     */
    private CompletionStage<SaslRequest> processHandshakeResponse(
        final SaslHandshakeResponseData saslHandshakeResponse,
        final String incomingClientId,
        final FilterContext context) {

        // A handshake error ends the round here, before the secret store is called, so a refused
        // mechanism costs no credential exchange.
        final var error = Errors.forCode(saslHandshakeResponse.errorCode());
        if (error != Errors.NONE) {
            Exception exception = createHandshakeException(error, saslHandshakeResponse);
            cleanupResourcesOnFailure(context);
            return CompletableFuture.failedStage(exception);
        }

        // Exchange the credentials. Create and initialize the sasl client.
        if (!saslClientHandler.isInitialized()) {
            try {
                String storeType = secretStore.getType();
                // The latency metric is tagged with the store type and the virtual cluster name,
                // so each store and route is timed separately.
                Map<String, String> secretStoreTags =
                    Map.of(AuthSwapMeter.SECRET_STORE_TYPE_TAG_KEY, storeType,
                        AuthSwapMeter.ROUTE_TAG_KEY, context.getVirtualClusterName());
                // The incoming id is wrapped as a username-only credential. Any exception from the
                // store, or from initializing the client, falls to the outer catch below.
                Credential exchangedCredential = recorder
                    .executeAndRecordLatency(AuthSwapMeter.SECRET_STORE_LATENCY_METRIC_NAME,
                        secretStoreTags,
                        () -> secretStore.exchangeCredential(
                            Credential.withUsername(incomingClientId)));

                try {
                    // A principal mismatch is caught separately so that it fails the stage as the
                    // original SaslAuthenticationException, not wrapped in the generic
                    // exchange-failure Exception.
                    validatePrincipalConsistency(exchangedCredential.username(), context);
                } catch (SaslAuthenticationException saslAuthenticationException) {
                    cleanupResourcesOnFailure(context);
                    return CompletableFuture.failedStage(saslAuthenticationException);
                }

                LOGGER.info("Successfully exchanged credential for incoming principal: {} with "
                        + "outgoing principal: {} on channel: {}",
                    incomingClientId, exchangedCredential.username(), context.channelDescriptor());

                // Initialization follows the principal check, so a mismatched credential never
                // reaches the SASL client.
                saslClientHandler.initializeSaslClient(exchangedCredential, context);

            } catch (Exception e) {
                String errorMessage = String.format(
                    "Failed to exchange credential for incoming principal: %s on channel: %s due "
                        + "to error: %s", incomingClientId, context.channelDescriptor(),
                    e.getMessage());
                LOGGER.error(errorMessage);

                cleanupResourcesOnFailure(context);
                // The returned error names only the incoming principal, while the logged message
                // also names the channel; the cause is kept for callers.
                return CompletableFuture.failedStage(
                    new Exception(
                        String.format(
                            "Failed to exchange credential for incoming principal: %s due to "
                                + "error: %s",
                            incomingClientId, e.getMessage()), e));
            }
        }

        if (!saslClientHandler.isComplete()) {
            try {
                // The first token is produced from an empty challenge with the bootstrap flag set,
                // because the gateway speaks first in the SASL exchange.
                return CompletableFuture.completedStage(
                    createSaslRequest(new byte[0], true, context));
            } catch (Exception e) {
                cleanupResourcesOnFailure(context);
                return CompletableFuture.failedStage(e);
            }
        } else {
            // A client that is already complete cannot start a new exchange, so the handshake
            // result is rejected rather than reusing old state.
            return CompletableFuture.failedStage(new IllegalSaslStateException(
                "SASL client is already complete, cannot create initial SASL request."));
        }
    }

    /**
     * Sends a SASL authentication request to Apache Kafka.
     */
    private CompletionStage<AuthData> sendSaslAuthenticateRequest(
        SaslRequest saslRequest, final FilterContext context) {

        // The broker's reply is passed to handleBrokerSaslAuthenticateResponse, which may send
        // more rounds before the returned stage completes.
        return toCompletableFuture(context.<SaslAuthenticateResponseData>sendRequest(saslRequest.header, saslRequest.request))
            .thenCompose(brokerResponse ->
                handleBrokerSaslAuthenticateResponse(brokerResponse, context));
    }

    /**
     * Turns a handshake error code into a Kafka exception. UNSUPPORTED_SASL_MECHANISM and
     * ILLEGAL_SASL_STATE get specific messages; any other code is reported as
     * IllegalSaslStateException carrying the raw code. Each message lists the broker's enabled
     * mechanisms.
     */
    Exception createHandshakeException(final Errors error,
        final SaslHandshakeResponseData response) {
        if (error == Errors.UNSUPPORTED_SASL_MECHANISM) {
            return new UnsupportedSaslMechanismException(
                String.format("Gateway client SASL mechanism '%s' not enabled in the server, enabled"
                        + " mechanisms are %s", clientAuthMechanism,
                    response.mechanisms()));
        } else if (error == Errors.ILLEGAL_SASL_STATE) {
            return new IllegalSaslStateException(
                String.format("Unexpected handshake request with gateway client mechanism %s, "
                        + "enabled mechanisms are %s", clientAuthMechanism,
                    response.mechanisms()));
        } else {
            return new IllegalSaslStateException(
                String.format("Unknown error code %s, gateway client mechanism is %s, enabled "
                    + "mechanisms are %s", response.errorCode(), clientAuthMechanism,
                    response.mechanisms()));
        }
    }

    /**
     * Handle the SaslAuthenticateResponse event from the broker for gateway
     * authentication.
     */
    public CompletionStage<AuthData> handleBrokerSaslAuthenticateResponse(
        SaslAuthenticateResponseData response, FilterContext context) {

        // The error check comes before the session update, so an error response leaves the session
        // lifetime unchanged. Failures here are thrown to the caller after the one cleanup in the
        // catch below, not returned as failed stages.
        try {
            // Extract the auth bytes; throws if the broker reported an error.
            byte[] authBytes = handleSaslAuthenticateResponse(response);
            // Set session time (in milliseconds) for gateway authentication. After this time,
            // reauthentication within the Gateway is required.
            LOGGER.debug(
                "Handling broker SASL authentication for gateway auth, "
                    + "gatewayToBrokerSessionLifetimeMs is: {} ms for channel: {}",
                response.sessionLifetimeMs(),
                context.channelDescriptor());
            // The lifetime is recorded before checking completion, so even a multi-round exchange
            // sets it from the first successful reply.
            session.updateGatewayToClusterSession(response.sessionLifetimeMs());

            // Any further challenge from the broker is answered in handlePendingResponse; a client
            // that completes on this reply goes straight to success with the broker's bytes.
            if (!saslClientHandler.isComplete()) {
                return handlePendingResponse(authBytes, context);
            }

            if (!saslClientHandler.isComplete()) {
                LOGGER.error("SASL authenticate request failed for channel: {} as Sasl Client was "
                        + "not completed",
                    context.channelDescriptor());
                throw new RuntimeException("SASL client was not completed");
            }

            return handleSuccessfulAuthentication(authBytes, context);

        } catch (Exception e) {
            LOGGER.error("Error handling SaslAuthenticateResponse for channel: {}",
                context.channelDescriptor(), e);
            cleanupResourcesOnFailure(context);
            throw new RuntimeException(
                "Broker SASL authentication failed due to an unexpected error", e);
        }
    }

    /**
     * Handles pending SASL authentication responses during the authentication
     * flow. This method processes the authentication bytes, checks if additional
     * SASL responses are pending, and completes the authentication process if
     * all responses have been handled.
     */
    CompletionStage<AuthData> handlePendingResponse(
        byte[] authBytes, FilterContext context) {

        try {
            // The broker's bytes are fed to the client as a challenge, without the bootstrap flag.
            // A null token means the client has nothing more to send.
            final var saslRequest = createSaslRequest(authBytes, false, context);

            if (saslRequest.saslToken != null) {
                // Sends the client's answer, which is one extra round. Only the reply to this
                // round is checked; it does not update the session lifetime.
                CompletableFuture<SaslAuthenticateResponseData> stage = toCompletableFuture(
                    context.sendRequest(saslRequest.header, saslRequest.request));
                return stage.thenApply(saslAuthenticateResponse -> {

                    byte[] responseAuthBytes = null;
                    // The reply's bytes are taken only if the client completed after producing its
                    // token. A broker error in the reply throws inside this stage, and the failure
                    // reaches whenComplete.
                    if (saslClientHandler.isComplete()) {
                        responseAuthBytes = handleSaslAuthenticateResponse(
                            saslAuthenticateResponse);
                    } else {
                        LOGGER.error("SaslClient is not complete after sending token for channel: "
                            + "{}", context.channelDescriptor());
                    }

                    return responseAuthBytes;
                }).thenCompose(
                    responseAuthBytes -> {
                        // Null means the client was still incomplete after its answer, which fails
                        // the stage instead of starting yet another round.
                        if (responseAuthBytes != null) {
                            return handleSuccessfulAuthentication(responseAuthBytes, context);
                        } else {
                            LOGGER.error("SASL authenticate request failed for channel: {} as "
                                    + "response auth bytes was null",
                                context.channelDescriptor());
                            throw new RuntimeException(
                                "Broker SASL authentication failed due to null auth bytes "
                                    + "response while handling pending response.");
                        }
                    }).whenComplete((authData, throwable) -> {
                        // A failed round (a send failure, a broker error or null bytes) is
                        // cleaned up once here. Exceptions thrown synchronously by this method
                        // are cleaned up by the caller.
                        if (throwable != null) {
                            cleanupResourcesOnFailure(context);
                        }
                    });
            }
        } catch (Exception e) {
            // Synchronous failures, for example from createSaslRequest, are rethrown so that the
            // caller's catch performs the one cleanup.
            LOGGER.error("Error in handling authentication for channel: {}",
                context.channelDescriptor(), e);
            throw new RuntimeException("Error in handling authentication", e);
        }

        // With no token to send, success depends only on the client being complete; the AuthData
        // then carries the broker's last bytes.
        if (saslClientHandler.isComplete()) {
            return handleSuccessfulAuthentication(authBytes, context);
        }
        // Reached when the client produced no token yet is still incomplete, which leaves the
        // exchange stuck.
        throw new RuntimeException(
            "Broker SASL authentication failed due to an unexpected error while handling pending"
                + " response.");
    }

    /**
     * Disposing here, before the success metric, leaves the handler uninitialized, so the next
     * authenticate exchanges the credential again.
     */
    CompletionStage<AuthData> handleSuccessfulAuthentication(byte[] authBytes,
        FilterContext context) {
        // Dispose of the SASL client after successful authentication
        saslClientHandler.dispose(context);

        // Record successful cluster authentication
        recorder.incrementClusterAuthSuccess(context.getVirtualClusterName());
        return CompletableFuture.completedStage(new AuthData(authBytes));
    }

    /**
     * Shared by every failure path that calls it, so one failed round disposes the client and
     * counts one failure, as long as each path calls it only once.
     */
    private void cleanupResourcesOnFailure(FilterContext context) {
        saslClientHandler.dispose(context);

        // Record failure for cluster authentication failure
        recorder.incrementClusterAuthFailure(context.getVirtualClusterName());
    }

    /**
     * Validates that the principal name during re-authentication matches the
     * principal name from initial authentication on the same connection.
     */
    private void validatePrincipalConsistency(String newPrincipal, FilterContext context) {
        // A blank pinned value, either null or whitespace, means no exchange has been pinned yet,
        // so the new username is stored. For example, the first exchange yields "svc-a"; a later
        // exchange yielding "svc-b" throws, and one yielding "svc-a" passes.
        if (StringUtils.isBlank(originalExchangedClientId)) {
            originalExchangedClientId = newPrincipal;
        } else if (!StringUtils.equals(originalExchangedClientId, newPrincipal)) {
            LOGGER.error("Principal mismatch during re-authentication for Original principal: {}, "
                    + "Current principal: {} on channel: {}",
                originalExchangedClientId, newPrincipal, context.channelDescriptor());
            String errorMessage = String.format(
                "Principal mismatch during re-authentication for Original principal: %s, "
                    + "Current principal: %s",
                originalExchangedClientId, newPrincipal);
            throw new SaslAuthenticationException(errorMessage);
        }
    }

    /**
     * Builds the next SaslAuthenticate request from the client's token. A null token returns a
     * record whose three parts are all null, which callers read as "nothing to send".
     */
    SaslRequest createSaslRequest(byte[] authBytes, boolean bootStrap, FilterContext context) {
        try {
            // The bootstrap flag tells the handler whether this is the opening token or an answer
            // to a broker challenge.
            byte[] saslToken = saslClientHandler.createSaslToken(authBytes, bootStrap);

            if (saslToken != null) {
                // ByteBuffer.array() returns the wrapped array itself, so the request and the
                // record's saslToken share one byte array.
                var tokenBuf = ByteBuffer.wrap(saslToken);
                final var saslAuthenticateRequestData = new SaslAuthenticateRequestData()
                    .setAuthBytes(tokenBuf.array());

                final var saslAuthenticateRequestHeader = createRequestHeader(
                    ApiKeys.SASL_AUTHENTICATE,
                    ApiKeys.SASL_AUTHENTICATE.latestVersion(),
                    GATEWAY_CLIENT_ID
                );
                return new SaslRequest(saslAuthenticateRequestHeader,
                    saslAuthenticateRequestData, saslToken);
            }
        } catch (Exception e) {
            // Wrap failures from the SASL client
            throw new IllegalStateException(e.getMessage(), e);
        }
        LOGGER.trace("Creating SASL Request was successful as no responses were pending for "
            + "channel: {} ", context.channelDescriptor());
        // Reached only when the handler returned no token; client failures have already been
        // thrown as IllegalStateException above.
        return new SaslRequest(null, null, null);
    }

    /**
     * Fails on any broker error code. The broker's message is used when present, otherwise the
     * default message of the Errors constant. On success it returns the broker's auth bytes
     * through Utils.copyArray.
     */
    byte[] handleSaslAuthenticateResponse(SaslAuthenticateResponseData responseEvent) {
        Errors error = Errors.forCode(responseEvent.errorCode());
        if (error != Errors.NONE) {
            String errMsg = responseEvent.errorMessage();
            throw new SaslAuthenticationException(errMsg == null ? error.message() : errMsg);
        }
        return Utils.copyArray(responseEvent.authBytes());
    }

    /**
     * Container for SASL request components
     */
    record SaslRequest(RequestHeaderData header,
                       SaslAuthenticateRequestData request,
                       byte[] saslToken) {

        /**
         * Records compare array components by reference, so equality and hashing are overridden to
         * compare saslToken by content.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SaslRequest other)) {
                return false;
            }
            return Objects.equals(header, other.header)
                && Objects.equals(request, other.request)
                && Arrays.equals(saslToken, other.saslToken);
        }

        @Override
        public int hashCode() {
            // The token's content hash is passed as one value, so two requests with equal bytes in
            // different arrays hash alike.
            return Objects.hash(header, request, Arrays.hashCode(saslToken));
        }

        @Override
        public String toString() {
            // Arrays.toString prints the token bytes instead of the array's identity.
            return "SaslRequest{" +
                "header=" + header +
                ", request=" + request +
                ", saslToken=" + Arrays.toString(saslToken) +
                '}';
        }
    }

    /**
     * Only the API key, version and client id are set; both request kinds use the latest version
     * known to the ApiKeys enum.
     */
    private RequestHeaderData createRequestHeader(ApiKeys apiKey, short version, String clientId) {
        return new RequestHeaderData()
            .setRequestApiKey(apiKey.id)
            .setRequestApiVersion(version)
            .setClientId(clientId);
    }

    /**
     * The API key and version are ignored; every request is intercepted until the session reports
     * an established cluster connection.
     */
    @Override
    public boolean shouldInterceptForGatewayAuth(final ApiKeys apiKey, final short apiVersion) {
        // Only handle requests during initial auth when cluster connection is not established
        return !session.isClusterConnectionEstablished();
    }

    @Override
    public boolean shouldInterceptForGatewayReauth(final ApiKeys apiKey, final short apiVersion) {
        // The decision rests wholly on the session, which gets its lifetime from the broker's
        // SaslAuthenticate replies.
        return session.shouldGatewayReauthenticate();
    }

    /**
     * Mirrors the given stage into a new CompletableFuture, passing the result or the throwable
     * through unchanged, so later steps can use CompletableFuture methods whatever stage type
     * sendRequest returns.
     */
    private <T> CompletableFuture<T> toCompletableFuture(CompletionStage<T> stage) {
        CompletableFuture<T> future = new CompletableFuture<>();
        stage.whenComplete((result, throwable) -> {
            if (throwable != null) {
                future.completeExceptionally(throwable);
            } else {
                future.complete(result);
            }
        });
        return future;
    }
}
