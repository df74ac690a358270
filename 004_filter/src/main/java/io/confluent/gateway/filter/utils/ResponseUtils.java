package io.confluent.gateway.filter.utils;

import io.confluent.gateway.filter.authswap.response.ErrorResponseBuilderRegistry;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.RequestFilterResult;
import io.kroxylicious.proxy.filter.filterresultbuilder.CloseOrTerminalStage;

import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(ResponseUtils.class);

  /**
   * Creates a failure response for the given error using the appropriate Kafka ApiMessage version. The
   * error is short-circuited to the CLIENT and the channel is closed.
   *
   * @param request the original request ApiMessage
   * @param context the FilterContext
   * @param errorCode the Kafka error code to include in the response
   * @param errorMessage a descriptive error message
   * @return a CompletionStage<RequestFilterResult> with the error response
   */
  public static CompletionStage<RequestFilterResult> createFailureResponse(
      final ApiMessage request,
      final FilterContext context,
      final short errorCode,
      final String errorMessage) {
    // Delegates with closeConnection true, so callers of this overload always have the channel
    // closed after the error response is sent.
    return createFailureResponse(request, context, errorCode, errorMessage, true);
  }

  /**
   * Creates a failure response for the given error using the appropriate Kafka ApiMessage version.
   *
   * @param request the original request ApiMessage
   * @param context the FilterContext
   * @param errorCode the Kafka error code to include in the response
   * @param errorMessage a descriptive error message
   * @param closeConnection If the connection should be closed after the error is returned
   * @return a CompletionStage<RequestFilterResult> with the error response
   */
  public static CompletionStage<RequestFilterResult> createFailureResponse(
      final ApiMessage request,
      final FilterContext context,
      final short errorCode,
      final String errorMessage,
      final boolean closeConnection) {

    // The builder is looked up by the request's API key. An empty Optional becomes null so the
    // fallback below can test for it.
    final ApiMessage response =
        ErrorResponseBuilderRegistry.createErrorResponse(
                request.apiKey(), request, errorCode, errorMessage)
            .orElse(null);

    // With no error response for this API there is nothing to send back. The channel is closed
    // whatever closeConnection says, so the client sees a dropped connection instead of an error
    // code.
    if (response == null) {
      LOGGER.warn("Directly closing the connection for channel: {} as no response was created for the error: {}",
          context.channelDescriptor(), errorMessage);
      return context.requestFilterResultBuilder()
          .withCloseConnection()
          .completed();
    }

    // A short-circuit answers the client from the proxy, and the request is not forwarded
    // upstream.
    final CloseOrTerminalStage<RequestFilterResult> resultBuilder =
        context.requestFilterResultBuilder().shortCircuitResponse(response);

    if (closeConnection) {
      return resultBuilder.withCloseConnection().completed();
    }

    return resultBuilder.completed();
  }
}
