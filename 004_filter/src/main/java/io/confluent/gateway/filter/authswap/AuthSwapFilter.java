/*
 * Handles the authentication-related Kafka requests on one proxied connection, routing each to
 * first-time client authentication, client re-authentication or cluster-only authentication.
 * Client credentials are checked by a ClientAuthProcessor, and the gateway authenticates to the
 * cluster through a ClusterAuthProcessor. Both processors share one Session, whose
 * cluster-connection flag decides whether a successful client auth must be followed by a cluster
 * login. Each intercepted path is timed through AuthMetricsRecorder and tagged with the virtual
 * cluster name; other requests are forwarded unchanged.
 */
package io.confluent.gateway.filter.authswap;

import io.confluent.gateway.filter.authswap.client.AuthResult;
import io.confluent.gateway.filter.authswap.client.ClientAuthProcessor;
import io.confluent.gateway.filter.authswap.client.ClientAuthProcessorFactory;
import io.confluent.gateway.filter.authswap.cluster.ClusterAuthProcessor;
import io.confluent.gateway.filter.authswap.cluster.ClusterAuthProcessorFactory;
import io.confluent.gateway.filter.authswap.config.AuthSwapFilterConfig;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;
import io.confluent.gateway.filter.authswap.metrics.AuthSwapMeter;
import io.confluent.gateway.filter.authswap.metrics.MicrometerAuthSwapMeter;
import io.confluent.gateway.filter.utils.ResponseUtils;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.RequestFilter;
import io.kroxylicious.proxy.filter.RequestFilterResult;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthSwapFilter implements RequestFilter {

  private static final Logger LOGGER = LoggerFactory.getLogger(AuthSwapFilter.class);

  /**
   * Chosen by the factory from the filter config and shares this filter's session and recorder
   * with the cluster processor.
   */
  ClientAuthProcessor clientAuthProcessor;

  // ClusterAuthProcessor: Authenticates the Gateway with the cluster using a SASL LoginModule on
  // start up or pre-emptively, if needed.
  ClusterAuthProcessor clusterAuthProcessor;

  /**
   * One Session per filter instance, written and read by both processors to track authentication
   * state.
   */
  private final Session session = new Session();
  private final AuthMetricsRecorder recorder;

  public AuthSwapFilter(AuthSwapFilterConfig authSwapFilterConfig) {
    this(authSwapFilterConfig, new MicrometerAuthSwapMeter());
  }

  /**
   * Lets a meter be supplied in place of the default Micrometer one.
   */
  public AuthSwapFilter(AuthSwapFilterConfig authSwapFilterConfig, AuthSwapMeter meter) {
    this.recorder = new AuthMetricsRecorder(meter);
    this.clientAuthProcessor =
        ClientAuthProcessorFactory.createClientAuthProcessor(
            authSwapFilterConfig, session, recorder);
    this.clusterAuthProcessor =
        ClusterAuthProcessorFactory.createClusterAuthProcessor(
            authSwapFilterConfig, session, recorder);
  }

  /**
   * Consulted by the proxy before onRequest; ApiVersions always passes straight through, and any
   * other request is intercepted if either processor needs it.
   */
  public boolean shouldHandleRequest(ApiKeys apiKey, short apiVersion) {
    // Skip ApiVersions requests as they are used for version negotiation, not authentication
    if (apiKey == ApiKeys.API_VERSIONS) {
      return false;
    }

    boolean needsClientAuth = clientAuthProcessor.shouldHandleRequest(apiKey, apiVersion);
    boolean needsGatewayAuth =
        clusterAuthProcessor.shouldInterceptForGatewayAuth(apiKey, apiVersion);
    boolean needsGatewayReauth =
        clusterAuthProcessor.shouldInterceptForGatewayReauth(apiKey, apiVersion);

    return needsClientAuth || needsGatewayAuth || needsGatewayReauth;
  }

  @Override
  public CompletionStage<RequestFilterResult> onRequest(
      ApiKeys apiKey,
      short apiVersion,
      RequestHeaderData header,
      ApiMessage request,
      FilterContext context) {

    // Check if we need to handle client authentication
    boolean needsClientAuth = clientAuthProcessor.shouldHandleRequest(apiKey, apiVersion);

    // Check if this specific request needs gateway authentication
    boolean needsClusterAuth =
        clusterAuthProcessor.shouldInterceptForGatewayAuth(apiKey, apiVersion)
            || clusterAuthProcessor.shouldInterceptForGatewayReauth(apiKey, apiVersion);

    // Every latency sample from this request is tagged with its virtual cluster name.
    Map<String, String> authTags =
        Map.of(AuthSwapMeter.ROUTE_TAG_KEY, context.getVirtualClusterName());

    // No cluster connection yet, so a successful client auth is always followed by cluster auth,
    // whatever needsClusterAuth says.
    if (needsClientAuth && !session.isClusterConnectionEstablished()) {
      return executeWithLatencyRecording(
          () -> handleFirstTimeAuthentication(apiKey, header, request, context), authTags);
    }

    // Cluster connection already exists, so this is a client re-authentication; the cluster step
    // runs only if the cluster processor asked for it.
    if (needsClientAuth) {
      return executeWithLatencyRecording(
          () ->
              handleClientReauthentication(
                  apiKey, header, request, context, needsClusterAuth), authTags);
    }

    // The client side needs nothing, but the gateway must log in or re-authenticate to the cluster
    // before this request goes on.
    if (needsClusterAuth) {
      return executeWithLatencyRecording(
          () -> handleClusterOnlyAuthentication(header, request, context), authTags);
    }

    // Requests that neither processor wants go on unchanged and are not timed.
    return context.forwardRequest(header, request);
  }

  private CompletionStage<RequestFilterResult> handleFirstTimeAuthentication(
      ApiKeys apiKey, RequestHeaderData header, ApiMessage request, FilterContext context) {

    return handleClientAuthentication(apiKey, header, request, context)
        .thenCompose(
            clientResult -> {
              if (clientResult.isSuccess()) {
                return handleClusterAuthenticationWithFallback(
                    header, request, context, clientResult.getClientId(), clientResult);
              } else {
                return handleAuthenticationFailure(request, clientResult, context);
              }
            });
  }

  private CompletionStage<RequestFilterResult> handleClientReauthentication(
      ApiKeys apiKey,
      RequestHeaderData header,
      ApiMessage request,
      FilterContext context,
      boolean needsClusterAuth) {

    return handleClientAuthentication(apiKey, header, request, context)
        .thenCompose(
            clientResult -> {
              if (clientResult.isSuccess()) {
                if (needsClusterAuth) {
                  return handleClusterAuthenticationWithFallback(
                      header, request, context, clientResult.getClientId(), clientResult);
                } else {
                  return createResponseFromAuthResult(clientResult, context, header, request);
                }
              } else {
                return handleAuthenticationFailure(request, clientResult, context);
              }
            });
  }

  private CompletionStage<RequestFilterResult> handleClusterOnlyAuthentication(
      RequestHeaderData header, ApiMessage request, FilterContext context) {

    // Uses the client id the client processor last recorded; the original request is forwarded
    // only after cluster auth completes, and any failure becomes an UNKNOWN_SERVER_ERROR response.
    return handleClusterAuthentication(context, clientAuthProcessor.getIncomingClientId())
        .thenCompose(v -> context.forwardRequest(header, request))
        .exceptionallyCompose(
            throwable ->
                createClusterAuthFailureResponse(
                    request, context, throwable, Errors.UNKNOWN_SERVER_ERROR.code()));
  }

  /**
   * On cluster failure, the fallback order is: the client result's failure builder, whose response
   * also closes the connection, then its ready-made filter result, then a generic
   * UNKNOWN_SERVER_ERROR response. An IllegalStateException from createResponseFromAuthResult also
   * ends up here.
   */
  private CompletionStage<RequestFilterResult> handleClusterAuthenticationWithFallback(
      RequestHeaderData header,
      ApiMessage request,
      FilterContext context,
      String clientId,
      AuthResult clientResult) {
    return handleClusterAuthentication(context, clientId)
        .thenCompose(v -> createResponseFromAuthResult(clientResult, context, header, request))
        .exceptionallyCompose(
            throwable -> {
              // Use client auth's failure response builder if available
              if (clientResult.getFailureResponseBuilder() != null) {
                Object responseData =
                    clientResult.getFailureResponseBuilder().build(throwable.getMessage());
                return context
                    .requestFilterResultBuilder()
                    .shortCircuitResponse((ApiMessage) responseData)
                    .withCloseConnection()
                    .completed();
              } else if (clientResult.getFilterResult() != null) {
                // Handle case where client authentication returned a complete FilterResult
                return CompletableFuture.completedStage(clientResult.getFilterResult());
              } else {
                // Default to unknown server error if no builder is available
                return createClusterAuthFailureResponse(
                    request, context, throwable, Errors.UNKNOWN_SERVER_ERROR.code());
              }
            });
  }

  /**
   * Discards the returned auth data on success; on failure it rethrows with a "Gateway
   * authentication failed:" prefix, which then appears in the messages built by callers.
   */
  private CompletionStage<Void> handleClusterAuthentication(
      FilterContext context, String clientId) {

    return clusterAuthProcessor
        .authenticate(context, clientId)
        .thenCompose(
            authData -> {
              LOGGER.debug(
                  "Cluster authentication successful for client: {} for channel: {}",
                  clientId,context.channelDescriptor());

              return CompletableFuture.<Void>completedStage(null);
            })
        .exceptionallyCompose(
            throwable -> {
              LOGGER.error(
                  "Gateway authentication failed for channel: {} with error: {}"
                      ,context.channelDescriptor(),throwable.getMessage());
              return CompletableFuture.failedStage(
                  new RuntimeException(
                      "Gateway authentication failed: " + throwable.getMessage(), throwable));
            });
  }

  private CompletionStage<AuthResult> handleClientAuthentication(
      ApiKeys apiKey, RequestHeaderData header, ApiMessage request, FilterContext context) {
    return clientAuthProcessor.authenticate(apiKey, header, request, context);
  }

  /**
   * Precedence: a prepared filter result is returned as is, then an error becomes a failure
   * response, and otherwise the connection is closed without a response. An error code of 0, which
   * is Kafka's NONE, is replaced by UNKNOWN_SERVER_ERROR.
   */
  private CompletionStage<RequestFilterResult> handleAuthenticationFailure(
      ApiMessage request, AuthResult authResult, FilterContext context) {
    // If the auth result has a filter result, use it directly
    if (authResult.getFilterResult() != null) {
      return CompletableFuture.completedStage(authResult.getFilterResult());
    } else if (authResult.getError() != null) {
      Throwable error = authResult.getError();
      LOGGER.error(
          "Client authentication failed for channel: {} with error:{}",
          context.channelDescriptor(),
          error.getMessage());

      // Use the error code from AuthResult if available, otherwise fall back to
      // UNKNOWN_SERVER_ERROR
      short errorCode =
          authResult.getErrorCode() != 0
              ? authResult.getErrorCode()
              : Errors.UNKNOWN_SERVER_ERROR.code();

      return ResponseUtils.createFailureResponse(
          request, context, errorCode, authResult.getError().getMessage());
    } else {
      LOGGER.error(
          "Client authentication failed with no error details for channel: {}",
          context.channelDescriptor());
      return context.requestFilterResultBuilder().withCloseConnection().completed();
    }
  }

  /**
   * Creates a response from an AuthResult based on its state.
   */
  private CompletionStage<RequestFilterResult> createResponseFromAuthResult(
      AuthResult authResult, FilterContext context, RequestHeaderData header, ApiMessage request) {
    // Precedence: forward the request, then return a prepared filter result, then short-circuit
    // with a built response while the connection stays open. Because callers invoke this inside
    // thenCompose, the final throw completes their stage exceptionally.
    if (authResult.shouldForwardRequest()) {
      return context.forwardRequest(header, request);
    } else if (authResult.getFilterResult() != null) {
      return CompletableFuture.completedStage(authResult.getFilterResult());
    } else if (authResult.getResponseBuilder() != null) {
      Object responseData = authResult.getResponseBuilder().build();
      return context
          .requestFilterResultBuilder()
          .shortCircuitResponse((ApiMessage) responseData)
          .completed();
    } else {
      // This shouldn't happen if the auth processor is implemented correctly
      throw new IllegalStateException(
          "AuthResult has no response data, response builder, or filter result");
    }
  }

  /**
   * Logs the failure and answers the original request with the given error code, with "Cluster
   * authentication failed:" before the cause's message.
   */
  private CompletionStage<RequestFilterResult> createClusterAuthFailureResponse(
      ApiMessage request, FilterContext context, Throwable throwable, short errorCode) {
    LOGGER.error(
        "Cluster authentication failed for channel : {}, with error :{}",
        context.channelDescriptor(),
        throwable.getMessage());
    return ResponseUtils.createFailureResponse(
        request, context, errorCode, "Cluster authentication failed: " + throwable.getMessage());
  }

  /**
   * Times the whole asynchronous auth path under the auth latency metric with the given route
   * tags.
   */
  private CompletionStage<RequestFilterResult> executeWithLatencyRecording(
      Callable<CompletionStage<RequestFilterResult>> authHandler, Map<String, String> authTags) {
    return recorder.executeAsyncAndRecordLatency(
        AuthSwapMeter.AUTH_LATENCY_METRIC_NAME, authTags, authHandler);
  }
}
