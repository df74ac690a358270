package io.confluent.gateway.filter.authswap.client;

import io.kroxylicious.proxy.filter.RequestFilterResult;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Result of an authentication processing operation.
 * Encapsulates the outcome of client authentication including success/failure status,
 * client identification, error information, and response handling instructions.
 */
@Getter
public class AuthResult {

    /**
     * Decides which of the other fields apply. The factories set it to SUCCESS, CONTINUE or
     * FAILURE and never leave it null.
     */
    private final AuthStatus status;

    private final String clientId;

    private final RequestFilterResult filterResult;

    private final Throwable error;

    /**
     * Zero for every success and continue result, and also for failure(RequestFilterResult), where
     * the filter result carries the response instead.
     */
    private final short errorCode;

    /**
     * Lombok's getter is suppressed so that the only accessor is the explicit
     * shouldForwardRequest() below.
     */
    @Getter(AccessLevel.NONE)
    private final boolean shouldForwardRequest;

    private final ResponseBuilder<?> responseBuilder;

    private final FailureResponseBuilder<?> failureResponseBuilder;

    /**
     * Null except for results built by successForwarding.
     */
    private final byte[] responseAuthBytes;

    /**
     * Creates a new authentication result.
     *
     * @param status the authentication status
     * @param clientId the authenticated client ID (null on failure)
     * @param filterResult the filter result for immediate responses
     * @param error the error that occurred (null on success)
     * @param shouldForwardRequest whether the request should be forwarded to backend
     * @param responseBuilder the response builder for success cases
     * @param errorCode the error code for failure cases
     * @param failureResponseBuilder the failure response builder for error cases
     * @param responseAuthBytes authentication bytes to include in response
     */
    private AuthResult(AuthStatus status, String clientId,
                       RequestFilterResult filterResult, Throwable error,
                       boolean shouldForwardRequest, ResponseBuilder<?> responseBuilder,
                       short errorCode, FailureResponseBuilder<?> failureResponseBuilder,
                       byte[] responseAuthBytes) {
        this.responseAuthBytes = responseAuthBytes;
        this.status = status;
        this.clientId = clientId;
        this.filterResult = filterResult;
        this.error = error;
        this.errorCode = errorCode;
        this.shouldForwardRequest = shouldForwardRequest;
        this.responseBuilder = responseBuilder;
        this.failureResponseBuilder = failureResponseBuilder;
    }

    /**
     * Creates a new authentication result without response auth bytes.
     *
     * @param status the authentication status
     * @param clientId the authenticated client ID (null on failure)
     * @param filterResult the filter result for immediate responses
     * @param error the error that occurred (null on success)
     * @param shouldForwardRequest whether the request should be forwarded to backend
     * @param responseBuilder the response builder for success cases
     * @param errorCode the error code for failure cases
     * @param failureResponseBuilder the failure response builder for error cases
     */
    private AuthResult(AuthStatus status, String clientId,
                       RequestFilterResult filterResult, Throwable error,
                       boolean shouldForwardRequest, ResponseBuilder<?> responseBuilder,
                       short errorCode, FailureResponseBuilder<?> failureResponseBuilder) {
        // The shorter constructors fill the fields they omit with null, so callers never see
        // uninitialised values.
        this(status, clientId, filterResult, error, shouldForwardRequest, responseBuilder,
                errorCode, failureResponseBuilder, null);
    }

    /**
     * Creates an authentication result without a response builder or response auth bytes.
     *
     * @param status the authentication status
     * @param clientId the authenticated client ID
     * @param filterResult the filter result for immediate responses
     * @param error the error that occurred
     * @param shouldForwardRequest whether the request should be forwarded to backend
     * @param errorCode the error code for failure cases
     * @param failureResponseBuilder the failure response builder for error cases
     */
    private AuthResult(AuthStatus status, String clientId,
                       RequestFilterResult filterResult, Throwable error,
                       boolean shouldForwardRequest, short errorCode,
                       FailureResponseBuilder<?> failureResponseBuilder) {
        this(status, clientId, filterResult, error, shouldForwardRequest, null,
                errorCode, failureResponseBuilder);
    }

    /**
     * Creates a successful authentication result with client ID forwarding to backend.
     *
     * @param clientId the authenticated client ID
     * @return a successful authentication result that forwards the request
     */
    public static AuthResult success(String clientId) {
        // Forwards the request unchanged, with no response builder, auth bytes or failure builder.
        return new AuthResult(AuthStatus.SUCCESS, clientId, null, null, true, (short) 0, null);
    }

    /**
     * Also forwards, but carries authentication bytes to include in the response. The failure
     * builder stays null.
     */
    public static AuthResult successForwarding(String clientId, byte[] responseAuthBytes) {
        return new AuthResult(AuthStatus.SUCCESS, clientId, null, null, true, null,
                (short) 0, null, responseAuthBytes);
    }

    /**
     * Creates a successful authentication result with a custom response builder.
     *
     * @param clientId the authenticated client ID
     * @param responseBuilder the custom response builder to create the response
     * @param failureResponseBuilder to create failure response
     * @return a successful authentication result with custom response handling
     */
    public static AuthResult successWithResponseBuilder(String clientId, ResponseBuilder<?> responseBuilder, FailureResponseBuilder<?> failureResponseBuilder) {
        // This is the only success that does not forward. The response is produced from the
        // builder, and the failure builder covers errors while building it.
        return new AuthResult(AuthStatus.SUCCESS, clientId, null, null, false, responseBuilder, (short) 0, failureResponseBuilder);
    }

    /**
     * Creates a continue authentication result for multi-step authentication.
     *
     * @param filterResult the filter result to send to the client for the next step
     * @return a continue authentication result
     */
    public static AuthResult continueWithResponse(RequestFilterResult filterResult) {
        // The client ID stays null and nothing is forwarded. The filter result carries the next
        // step back to the client.
        return new AuthResult(AuthStatus.CONTINUE, null, filterResult, null, false, (short) 0, null);
    }

    /**
     * Creates a failure authentication result with a filter result.
     *
     * @param filterResult the filter result to send to the client
     * @return a failure authentication result
     */
    public static AuthResult failure(RequestFilterResult filterResult) {
        // Carries no error or error code; the given filter result is the reply.
        return new AuthResult(AuthStatus.FAILURE, null, filterResult, null, false, (short) 0, null);
    }

    /**
     * Creates a failure authentication result with an error and error code.
     *
     * @param error the error that caused the failure
     * @param errorCode the appropriate Kafka error code
     * @return a failure authentication result
     */
    public static AuthResult failure(Throwable error, short errorCode) {
        // There is no filter result here, so the caller must build the client response from the
        // error and error code.
        return new AuthResult(AuthStatus.FAILURE, null, null, error, false, errorCode, null);
    }

    /**
     * Checks if this authentication result represents a success.
     *
     * @return true if authentication was successful
     */
    public boolean isSuccess() {
        // Exactly one of isSuccess, isContinue and isFailure is true for any result built by the
        // factories.
        return status == AuthStatus.SUCCESS;
    }

    /**
     * Checks if this authentication result indicates authentication should continue.
     *
     * @return true if authentication should continue with additional steps
     */
    public boolean isContinue() {
        return status == AuthStatus.CONTINUE;
    }

    /**
     * Checks if this authentication result represents a failure.
     *
     * @return true if authentication failed
     */
    public boolean isFailure() {
        return status == AuthStatus.FAILURE;
    }

    /**
     * Checks if the request should be forwarded to the backend cluster.
     *
     * @return true if the request should be forwarded
     */
    public boolean shouldForwardRequest() {
        return shouldForwardRequest;
    }

    /**
     * Authentication processing status.
     */
    public enum AuthStatus {
        /**
         * Authentication completed successfully.
         */
        SUCCESS,

        /**
         * Authentication should continue with additional steps.
         */
        CONTINUE,

        /**
         * Authentication failed.
         */
        FAILURE
    }
}
