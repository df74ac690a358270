package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.dynamic.DynamicRouterState;
import io.confluent.gateway.router.dynamic.dispatch.RoutingExchange;
import io.confluent.gateway.router.dynamic.routing.NodeRouteIndex;
import io.confluent.gateway.router.response.ApiMessageEnvelope;
import io.confluent.gateway.router.response.ResponseCollection;
import io.kroxylicious.kafka.common.message.MetadataRequestData;
import io.kroxylicious.kafka.common.message.MetadataResponseData;
import io.kroxylicious.proxy.router.RouterResponse;

import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * METADATA fan-out handler. Sends the request to every route and unions the responses via
 * {@link MetadataUnion}. Rewrites {@code allowAutoTopicCreation=true} to {@code false} before
 * forwarding.
 *
 * <p>After the union completes, unless cross-cluster validation is explicitly disabled, indexes
 * every observed {@code vNode → route} into {@link NodeRouteIndex}. This is best-effort: a failure
 * here is logged but does not surface as a request error.
 */
public final class MetadataApiHandler extends ScatterGatherHandler<MetadataResponseData> {

  private static final Logger LOGGER = LoggerFactory.getLogger(MetadataApiHandler.class);

  public MetadataApiHandler(DynamicRouterState state) {
    super(MetadataResponseData.class, new MetadataUnion(state));
  }

  @Override
  public CompletionStage<RouterResponse> handle(RoutingExchange x) {
    MetadataRequestData request = (MetadataRequestData) x.request();
    // allowAutoTopicCreation exists only from v4; below it the default true cannot be changed.
    if (x.apiVersion() >= 4 && request.allowAutoTopicCreation()) {
      x.withContext(LOGGER.atDebug()).log("Suppressing allowAutoTopicCreation=true in METADATA fan-out");
      // The request is changed in place before fan-out, so every leg sees false and no route
      // auto-creates the topic.
      request.setAllowAutoTopicCreation(false);
    }
    return super.handle(x);
  }

  @Override
  protected void onCollected(RoutingExchange x, ResponseCollection<MetadataResponseData> legs) {
    // Only an explicit false skips indexing. A null (unset) value counts as enabled.
    if (Boolean.FALSE.equals(x.config().crossClusterValidation().enabled())) {
      return;
    }
    try {
      NodeRouteIndex index = x.state().nodeRoutes();
      for (ApiMessageEnvelope<MetadataResponseData> leg : legs.responses()) {
        for (MetadataResponseData.MetadataResponseBroker broker : leg.message().brokers()) {
          // Each broker is indexed under the route of the leg that reported it.
          index.upsert(x.context().nodeForId(broker.nodeId()), leg.route());
        }
      }
    }
    catch (RuntimeException e) {
      // Best-effort: a failure registering vNode → route mappings must not surface as a request
      // error.
      x.withContext(LOGGER.atError()).log(
          "Failed to index vNode->route mappings. Cross-cluster validation "
              + "stays safe (it fails closed on an unindexed node) but will reject valid "
              + "requests to those nodes until a later METADATA succeeds",
          e);
    }
  }
}
