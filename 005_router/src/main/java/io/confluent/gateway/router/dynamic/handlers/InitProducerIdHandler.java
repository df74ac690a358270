package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.dynamic.dispatch.ApiHandler;
import io.confluent.gateway.router.dynamic.dispatch.LogKeys;
import io.confluent.gateway.router.dynamic.dispatch.Reasons;
import io.confluent.gateway.router.dynamic.dispatch.RoutingExchange;
import io.kroxylicious.kafka.common.message.InitProducerIdRequestData;
import io.kroxylicious.kafka.common.message.InitProducerIdResponseData;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.router.RouterResponse;
import io.kroxylicious.proxy.topology.VirtualNode;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * INIT_PRODUCER_ID handler. Always forwards to a node of the generator route.
 * <p>
 * Transactions are not supported. Requests with a non-empty {@code transactionalId}
 * are rejected pre-dispatch with {@link Errors#INVALID_REQUEST}. Idempotent producers
 * (null/empty {@code transactionalId}) forward to the generator and have
 * {@code producerIdOffset} applied on a non-error response.
 * <p>
 * The producerIdOffset is applied to non-negative {@code producerId} values in the
 * response; the addition fails with an {@link ArithmeticException} on overflow.
 */
public class InitProducerIdHandler implements ApiHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(InitProducerIdHandler.class);

  private final String pidGeneratorRoute;
  private final long producerIdOffset;

  public InitProducerIdHandler(String pidGeneratorRoute, long producerIdOffset) {
    // producerIdOffset may be any long, including zero or negative. With zero the rewrite leaves
    // the id unchanged but is still metered.
    this.pidGeneratorRoute = Objects.requireNonNull(pidGeneratorRoute, "pidGeneratorRoute");
    this.producerIdOffset = producerIdOffset;
  }

  /** Returns true iff the request carries a non-empty {@code transactionalId}. */
  private static boolean isTransactional(InitProducerIdRequestData request) {
    String transactionalId = request.transactionalId();
    // A null and an empty transactionalId both count as idempotent and are forwarded.
    return transactionalId != null && !transactionalId.isEmpty();
  }

  @Override
  public CompletionStage<RouterResponse> handle(RoutingExchange x) {
    InitProducerIdRequestData request = (InitProducerIdRequestData) x.request();
    if (isTransactional(request)) {
      x.withContext(LOGGER.atWarn())
          .addKeyValue(LogKeys.REASON, Reasons.TRANSACTIONAL_ID)
          .log("Rejecting transactional request; transactions are not supported");
      x.state().meter().rejected(x.apiKey(), Reasons.TRANSACTIONAL_ID);
      return x.context().respondWithError(
          x.header(), x.request(), Errors.INVALID_REQUEST,
          x.apiKey() + " with a transactionalId is not supported by dynamic routing").completed();
    }

    x.withContext(LOGGER.atDebug())
        .addKeyValue(LogKeys.KRX_ROUTE, pidGeneratorRoute)
        .log("Pinning request to coordination route");
    // The addressed broker of the connection is ignored. Every producer id comes from the
    // generator route, so one offset applies to all of them.
    VirtualNode node = x.context().anyNode(pidGeneratorRoute);
    return x.context().sendRequest(node, x.header(), x.request()).thenCompose(body -> {
      InitProducerIdResponseData response = (InitProducerIdResponseData) body;
      // Error responses and negative ids such as -1 pass through unchanged; only a successful,
      // non-negative id is shifted.
      if (response.errorCode() == Errors.NONE.code() && response.producerId() >= 0) {
        x.withContext(LOGGER.atDebug())
            .addKeyValue(LogKeys.KRX_ROUTE, pidGeneratorRoute)
            .addKeyValue("originalProducerId", response.producerId())
            .addKeyValue("offset", producerIdOffset)
            .log("Applying producerIdOffset");
        // For example, id 1000 with offset 1_000_000 becomes 1_001_000. On overflow addExact
        // throws, the stage completes exceptionally and no wrapped id reaches the client.
        response.setProducerId(Math.addExact(response.producerId(), producerIdOffset));
        x.state().meter().producerIdRewritten();
      }
      // response is body cast, so the id set above is what gets sent.
      return x.context().respondWith(body).completed();
    });
  }
}
