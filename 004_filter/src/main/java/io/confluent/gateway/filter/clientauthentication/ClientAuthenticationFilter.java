/*
 * Passes each request the processor accepts, except API_VERSIONS, to the processor's asynchronous
 * authenticate call, then turns the resulting AuthResult into a forwarded request, a ready-made
 * result, a short-circuit response, an error response or a closed connection. The request and
 * response paths share one piece of state: auth bytes saved while forwarding a request are written
 * into the next SASL_AUTHENTICATE response that carries no error. Those bytes are then cleared, so
 * each saved value is used at most once.
 */
package io.confluent.gateway.filter.clientauthentication;

import io.confluent.gateway.filter.authswap.client.AuthResult;
import io.confluent.gateway.filter.authswap.client.ClientAuthProcessor;
import io.confluent.gateway.filter.utils.ResponseUtils;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.ResponseHeaderData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateResponseData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.RequestFilter;
import io.kroxylicious.proxy.filter.RequestFilterResult;
import io.kroxylicious.proxy.filter.ResponseFilter;
import io.kroxylicious.proxy.filter.ResponseFilterResult;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kroxylicious filter for client authentication.
 *
 * <p>Validates client authentication credentials from the downstream client and either
 * forwards the request to the Kafka cluster or returns an authentication error.
 */
public class ClientAuthenticationFilter implements RequestFilter, ResponseFilter {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClientAuthenticationFilter.class);

  /**
   * Decides both which API keys this filter intercepts and the outcome of each authentication.
   */
  private final ClientAuthProcessor processor;

  /**
   * Auth bytes to send to the Kafka client alongside the next successful
   * SaslAuthenticateResponse. Set by the request path; consumed and cleared by the response path.
   */
  private byte[] pendingResponseAuthBytes;

  public ClientAuthenticationFilter(ClientAuthProcessor processor) {
    this.processor = processor;
  }

  @Override
  public boolean shouldHandleRequest(final ApiKeys apiKey, final short apiVersion) {
    // API_VERSIONS is never handled by this filter.
    if (apiKey == ApiKeys.API_VERSIONS) {
      return false;
    }
    // Every key other than API_VERSIONS defers to the processor, so the set of intercepted
    // requests is defined there.
    return processor.shouldHandleRequest(apiKey, apiVersion);
  }

  @Override
  public CompletionStage<RequestFilterResult> onRequest(
      final ApiKeys apiKey,
      final short apiVersion,
      final RequestHeaderData header,
      final ApiMessage request,
      final FilterContext context) {

    // resolve runs only once the authentication stage completes normally; if that stage fails, the
    // failure passes to the returned stage without resolve running.
    return processor.authenticate(apiKey, header, request, context)
        .thenCompose(result -> resolve(result, header, request, context));
  }

  @Override
  public boolean shouldHandleResponse(ApiKeys apiKey, short apiVersion) {
    // Only SASL_AUTHENTICATE responses reach onResponse, which is the only place pending auth
    // bytes are consumed.
    return apiKey == ApiKeys.SASL_AUTHENTICATE;
  }

  @Override
  public CompletionStage<ResponseFilterResult> onResponse(
      ApiKeys apiKey, short apiVersion,
      ResponseHeaderData header, ApiMessage response,
      FilterContext context) {
    // Read and clear before any check, so the bytes are dropped even when the response has an
    // error and are never carried to a later response.
    byte[] authBytes = pendingResponseAuthBytes;
    pendingResponseAuthBytes = null;
    if (authBytes != null
        && response instanceof SaslAuthenticateResponseData saslResponse
        && saslResponse.errorCode() == Errors.NONE.code()) {
      // Replaces whatever auth bytes the broker put in the response.
      saslResponse.setAuthBytes(authBytes);
    }
    return context.forwardResponse(header, response);
  }

  /** Converts an {@link AuthResult} into a {@link RequestFilterResult}. */
  private CompletionStage<RequestFilterResult> resolve(
      final AuthResult result,
      final RequestHeaderData header,
      final ApiMessage request,
      final FilterContext context) {
    // Checks run in a fixed priority: forward, then a prebuilt filter result, then a response
    // builder, then an error, and finally closing the connection.
    if (result.shouldForwardRequest()) {
      byte[] authBytes = result.getResponseAuthBytes();
      // A null or empty array leaves any earlier pending value in place rather than clearing it.
      if (authBytes != null && authBytes.length > 0) {
        // Defer authBytes to the next successful SaslAuthenticateResponse from the broker.
        pendingResponseAuthBytes = authBytes;
      }
      return context.forwardRequest(header, request);
    }

    if (result.getFilterResult() != null) {
      return CompletableFuture.completedStage(result.getFilterResult());
    }

    if (result.getResponseBuilder() != null) {
      // The built message is sent straight back to the client and the request never reaches the
      // broker.
      ApiMessage responseData = (ApiMessage) result.getResponseBuilder().build();
      return context
          .requestFilterResultBuilder()
          .shortCircuitResponse(responseData)
          .completed();
    }

    if (result.getError() != null) {
      LOGGER.error(
          "Client authentication failed for channel: {} with error: {}",
          context.channelDescriptor(),
          result.getError().getMessage());
      // An error that arrives with code NONE (0) is sent as UNKNOWN_SERVER_ERROR, so the client
      // never sees a failure carrying the success code.
      short errorCode = result.getErrorCode() != Errors.NONE.code()
          ? result.getErrorCode()
          : Errors.UNKNOWN_SERVER_ERROR.code();
      return ResponseUtils.createFailureResponse(
          request, context, errorCode, result.getError().getMessage());
    }

    LOGGER.error(
        "Client authentication failed with no error details for channel: {}",
        context.channelDescriptor());
    // With no forward, result, builder or error, the connection is closed.
    return context
        .requestFilterResultBuilder()
        .withCloseConnection()
        .completed();
  }
}
