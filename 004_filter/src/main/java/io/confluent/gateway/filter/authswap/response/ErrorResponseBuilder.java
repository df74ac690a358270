package io.confluent.gateway.filter.authswap.response;

import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;

import java.util.Optional;

/** Builds protocol-specific Kafka response messages for error scenarios. */
@FunctionalInterface
public interface ErrorResponseBuilder {
  /**
   * Implementations turn a request into the matching error response for its API key, carrying the
   * given Kafka error code and message. An empty result means no response message was produced,
   * and callers must handle that case.
   */
  Optional<ApiMessage> build(ApiKeys apiKey, ApiMessage request, short errorCode, String message);
}
