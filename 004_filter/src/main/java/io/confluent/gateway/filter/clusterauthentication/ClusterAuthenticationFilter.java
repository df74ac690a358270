/*
 * Intercepts Kafka requests so the gateway can authenticate to the upstream cluster before
 * forwarding them. SASL handshake and authenticate requests are always taken by this filter; other
 * requests come here only when the processor reports that gateway auth or reauth is due. For such
 * a request the processor authenticates using the client's User principal name. A SASL
 * authenticate then gets a success reply carrying the session lifetime, and anything else is
 * forwarded; failures are logged and answered with an error. The Session passed in is shared with
 * the processor, and onRequest reads from it whether the cluster connection is up.
 */
package io.confluent.gateway.filter.clusterauthentication;

import io.confluent.gateway.filter.authswap.Session;
import io.confluent.gateway.filter.authswap.cluster.ClusterAuthProcessor;
import io.confluent.gateway.filter.utils.ResponseUtils;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateResponseData;
import io.kroxylicious.kafka.common.message.SaslHandshakeRequestData;
import io.kroxylicious.kafka.common.message.SaslHandshakeResponseData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.authentication.User;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.RequestFilter;
import io.kroxylicious.proxy.filter.RequestFilterResult;

import java.util.List;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates the gateway to the upstream Kafka cluster using the configured cluster-auth
 * strategy (SASL swap or none).
 */
public class ClusterAuthenticationFilter implements RequestFilter {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClusterAuthenticationFilter.class);

  private static final String ANONYMOUS = "ANONYMOUS";
  private static final byte[] EMPTY_AUTH_BYTES = new byte[0];

  private final ClusterAuthProcessor processor;
  private final Session session;

  public ClusterAuthenticationFilter(ClusterAuthProcessor processor,
      Session session) {
    this.processor = processor;
    this.session = session;
  }

  @Override
  public boolean shouldHandleRequest(ApiKeys apiKey, short apiVersion) {
    // API_VERSIONS passes through untouched, and the processor is never asked about it.
    if (apiKey == ApiKeys.API_VERSIONS) {
      return false;
    }
    if (apiKey == ApiKeys.SASL_HANDSHAKE || apiKey == ApiKeys.SASL_AUTHENTICATE) {
      return true;
    }
    return processor.shouldInterceptForGatewayAuth(apiKey, apiVersion)
        || processor.shouldInterceptForGatewayReauth(apiKey, apiVersion);
  }

  @Override
  public CompletionStage<RequestFilterResult> onRequest(ApiKeys apiKey, short apiVersion,
      RequestHeaderData header, ApiMessage request, FilterContext context) {
    if (apiKey == ApiKeys.SASL_HANDSHAKE) {
      return onSaslHandshake(request, context);
    }
    // Once the cluster connection is established, a client SASL authenticate is acknowledged
    // without authenticating upstream again.
    if (apiKey == ApiKeys.SASL_AUTHENTICATE && session.isClusterConnectionEstablished()) {
      return onAuthenticated(apiKey, header, request, context);
    }

    String principal = resolvePrincipal(context);
    // exceptionallyCompose sits after thenCompose, so a failure from either the authentication or
    // the forwarded stage lands in onFailure.
    return processor.authenticate(context, principal)
        .thenCompose(authData -> onAuthenticated(apiKey, header, request, context))
        .exceptionallyCompose(throwable -> onFailure(apiKey, request, context, throwable));
  }

  /**
   * Accepts whatever mechanism the client asked for by echoing it back as the only supported one,
   * without contacting the cluster.
   */
  private static CompletionStage<RequestFilterResult> onSaslHandshake(ApiMessage request,
      FilterContext context) {
    var handshakeRequest = (SaslHandshakeRequestData) request;
    SaslHandshakeResponseData response = new SaslHandshakeResponseData()
        .setErrorCode(Errors.NONE.code())
        .setMechanisms(List.of(handshakeRequest.mechanism()));
    return context.requestFilterResultBuilder().shortCircuitResponse(response).completed();
  }

  private CompletionStage<RequestFilterResult> onAuthenticated(ApiKeys apiKey,
      RequestHeaderData header, ApiMessage request, FilterContext context) {
    if (apiKey == ApiKeys.SASL_AUTHENTICATE) {
      // Replies with no challenge bytes and with the lifetime of the gateway's cluster session,
      // taken from the shared Session.
      SaslAuthenticateResponseData response = new SaslAuthenticateResponseData()
          .setErrorCode(Errors.NONE.code())
          .setAuthBytes(EMPTY_AUTH_BYTES)
          .setSessionLifetimeMs(session.getGatewayToClusterSessionLifetimeMs());
      return context.requestFilterResultBuilder().shortCircuitResponse(response).completed();
    }
    return context.forwardRequest(header, request);
  }

  private CompletionStage<RequestFilterResult> onFailure(ApiKeys apiKey, ApiMessage request,
      FilterContext context, Throwable throwable) {
    // getMessage can be null, for example for a bare NullPointerException, so toString supplies at
    // least the exception class name.
    String detail = throwable.getMessage() != null ? throwable.getMessage()
        : throwable.toString();
    LOGGER.error("Cluster authentication failed for channel: {}", context.channelDescriptor(),
        throwable);
    // A failed SASL authenticate also closes the client connection; other request types get
    // UNKNOWN_SERVER_ERROR built by ResponseUtils for that request.
    if (apiKey == ApiKeys.SASL_AUTHENTICATE) {
      SaslAuthenticateResponseData errorResponse = new SaslAuthenticateResponseData()
          .setErrorCode(Errors.SASL_AUTHENTICATION_FAILED.code())
          .setErrorMessage("Cluster authentication failed: " + detail);
      return context.requestFilterResultBuilder()
          .shortCircuitResponse(errorResponse)
          .withCloseConnection()
          .completed();
    }
    return ResponseUtils.createFailureResponse(request, context,
        Errors.UNKNOWN_SERVER_ERROR.code(),
        "Cluster authentication failed: " + detail);
  }

  /**
   * Falls back to ANONYMOUS when uniquePrincipalOfType yields no User for the client's subject.
   */
  private static String resolvePrincipal(FilterContext context) {
    return context.authenticatedSubject().uniquePrincipalOfType(User.class)
        .map(User::name)
        .orElse(ANONYMOUS);
  }
}
