package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.dynamic.DynamicRouterState;
import io.confluent.gateway.router.dynamic.dispatch.LogKeys;
import io.confluent.gateway.router.dynamic.metrics.RouterMeter;
import io.confluent.gateway.router.dynamic.routing.ConfigTopicRouteResolver;
import io.confluent.gateway.router.dynamic.routing.TopicRouteResolver;
import io.confluent.gateway.router.response.ApiMessageEnvelope;
import io.confluent.gateway.router.response.ResponseAggregator;
import io.confluent.gateway.router.response.ResponseCollection;
import io.kroxylicious.kafka.common.Uuid;
import io.kroxylicious.kafka.common.message.MetadataResponseData;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collapses per-leg {@link MetadataResponseData} into a single response for the client.
 *
 * <p><b>Topics</b> are owner-filtered: only topics a leg owns are emitted from it. Topics without a
 * name are grouped by topic id; when several legs report the same unnamed id, the entry from the
 * lowest route label is emitted. An id any leg has already reported with a name is not emitted
 * again as unnamed.
 *
 * <p><b>Brokers</b> are concatenated with full details. The vNode → route index used for
 * cross-cluster validation is built separately in {@link MetadataApiHandler}.
 *
 * <p><b>{@code cluster_id} / {@code controller_id}</b> are sourced from the
 * {@code coordination.group} leg. If that leg is missing, the union fails rather than emit a
 * half-built response.
 */
public final class MetadataUnion implements ResponseAggregator<MetadataResponseData> {

  private static final Logger LOGGER = LoggerFactory.getLogger(MetadataUnion.class);

  // Drop reasons are a bounded meter tag.
  private static final String DROP_OWNED_ELSEWHERE = "owned-elsewhere";
  private static final String DROP_UNOWNED = "unowned";

  private final TopicRouteResolver resolver;
  private final String coordinatorRoute;
  private final RouterMeter meter;

  public MetadataUnion(DynamicRouterState state) {
    Objects.requireNonNull(state, "state");
    this.resolver = new ConfigTopicRouteResolver(state);
    // The coordinator route is read once, at construction.
    this.coordinatorRoute = state.config().coordination().group();
    this.meter = state.meter();
  }

  private static MetadataResponseData.MetadataResponseBrokerCollection unionBrokers(ResponseCollection<MetadataResponseData> responses) {
    MetadataResponseData.MetadataResponseBrokerCollection brokers = new MetadataResponseData.MetadataResponseBrokerCollection();
    for (ApiMessageEnvelope<MetadataResponseData> leg : responses.responses()) {
      // Brokers are duplicated so the merged response holds none of the leg objects. Nothing is
      // deduplicated here.
      leg.message().brokers().forEach(broker -> brokers.add(broker.duplicate()));
    }
    return brokers;
  }

  private static MetadataResponseData.MetadataResponseTopicCollection mergeTopics(
      ResponseCollection<MetadataResponseData> responses,
      TopicRouteResolver resolver,
      RouterMeter meter,
      String sessionId) {
    MetadataResponseData.MetadataResponseTopicCollection topics = new MetadataResponseData.MetadataResponseTopicCollection();
    // Keyed by topic id, then by route. The LinkedHashMap keeps the first-seen order of ids for
    // the output.
    Map<Uuid, Map<String, MetadataResponseData.MetadataResponseTopic>> unnamedResponses = new LinkedHashMap<>();
    // ID's which have been seen with a name
    Set<Uuid> seenTopicIds = new HashSet<>();
    // Gather owned-by-us topics across all legs.
    for (ApiMessageEnvelope<MetadataResponseData> leg : responses.responses()) {
      for (MetadataResponseData.MetadataResponseTopic topic : leg.message().topics()) {
        // Only a null name is treated as unnamed. An empty name still goes through the owner
        // check.
        if (topic.name() == null) {
          bufferUnnamed(unnamedResponses, topic, leg.route(), sessionId);
          continue;
        }
        if (ownedBy(resolver, topic.name(), leg.route(), meter, sessionId)) {
          topics.add(topic.duplicate());
          // An id is recorded only when the named topic is emitted. A named topic dropped as owned
          // elsewhere does not suppress its unnamed variant.
          if (hasId(topic)) {
            seenTopicIds.add(topic.topicId());
          }
        }
        // else: dropped from this leg (logged and metered in ownedBy).
      }
    }
    // For responses carrying just a topic ID, emit one per id.
    mergeUnnamedResponses(unnamedResponses, seenTopicIds, topics);
    return topics;
  }

  private static void bufferUnnamed(
      Map<Uuid, Map<String, MetadataResponseData.MetadataResponseTopic>> unnamedResponses,
      MetadataResponseData.MetadataResponseTopic topic,
      String route,
      String sessionId) {
    if (!hasId(topic)) {
      // Broker passed us a topic with neither name nor id. Drop and log — there is nothing we can
      // route on.
      LOGGER.atDebug().addKeyValue(LogKeys.SESSION_ID, sessionId).log("dropping metadata topic with neither name nor id from leg {}", route);
      return;
    }
    // A second unnamed entry for the same id from the same route replaces the first.
    unnamedResponses.computeIfAbsent(topic.topicId(), k -> new LinkedHashMap<>()).put(route, topic);
  }

  private static boolean ownedBy(TopicRouteResolver resolver, String topicName, String route,
                                 RouterMeter meter, String sessionId) {
    // A topic with no owner is dropped from every leg, so it never appears in the union.
    Optional<String> owner = resolver.ownerRoute(topicName);
    if (owner.isEmpty()) {
      LOGGER.atDebug().addKeyValue(LogKeys.SESSION_ID, sessionId).addKeyValue("krxRoute", route).log(
          "topic '{}' omitted: matches no routing condition and does not exist in default streaming domain",
          topicName);
      meter.metadataTopicDropped(DROP_UNOWNED);
      return false;
    }
    if (!owner.get().equals(route)) {
      LOGGER.atDebug().addKeyValue(LogKeys.SESSION_ID, sessionId).log(
          "topic '{}' from leg {} omitted: owned by {}", topicName, route, owner.get());
      meter.metadataTopicDropped(DROP_OWNED_ELSEWHERE);
      return false;
    }
    return true;
  }

  private static void mergeUnnamedResponses(
      Map<Uuid, Map<String, MetadataResponseData.MetadataResponseTopic>> unnamedResponses,
      Set<Uuid> seenTopicIds,
      MetadataResponseData.MetadataResponseTopicCollection topics) {
    for (Map.Entry<Uuid, Map<String, MetadataResponseData.MetadataResponseTopic>> entry : unnamedResponses.entrySet()) {
      // This runs after all legs are gathered, so a named entry suppresses the unnamed one
      // whichever leg arrives first.
      if (seenTopicIds.contains(entry.getKey())) {
        // Already delivered a named entry for this id; the unnamed variant is redundant.
        continue;
      }
      // When several legs report the same unnamed topic id, emit the entry whose route label
      // sorts first so the union is deterministic across leg ordering.
      entry.getValue().entrySet().stream()
          .min(Map.Entry.comparingByKey())
          .ifPresent(e -> topics.add(e.getValue().duplicate()));
    }
  }

  private static boolean hasId(MetadataResponseData.MetadataResponseTopic topic) {
    // A ZERO_UUID counts as no id, the same as null.
    return topic.topicId() != null && !topic.topicId().equals(Uuid.ZERO_UUID);
  }

  /**
   * Locates the leg matching {@code route} or fails. Used to source
   * {@code cluster_id} / {@code controller_id}.
   */
  private static MetadataResponseData requireResponse(
      ResponseCollection<MetadataResponseData> responses,
      String route) {
    for (ApiMessageEnvelope<MetadataResponseData> leg : responses.responses()) {
      if (route.equals(leg.route())) {
        return leg.message();
      }
    }
    // The exception leaves aggregate, so the whole union fails rather than returning a partial
    // response.
    throw new IllegalStateException(
        "coordinator route '" + route + "' unreachable — cannot build a consistent metadata view");
  }

  /**
   * Maximum {@code throttle_time_ms} across per-route responses.
   */
  private static int maxThrottle(ResponseCollection<MetadataResponseData> responses) {
    // For example, legs with 0, 100 and 30 give 100. With no legs the result is 0.
    return responses.responses().stream()
        .mapToInt(leg -> leg.message().throttleTimeMs())
        .max()
        .orElse(0);
  }

  @Override
  public MetadataResponseData aggregate(
      ResponseCollection<MetadataResponseData> responses,
      String sessionId) {
    MetadataResponseData merged = new MetadataResponseData().setThrottleTimeMs(maxThrottle(responses));
    merged.setBrokers(unionBrokers(responses));
    // This is resolved before mergeTopics, so a missing coordinator leg fails before any
    // topic-drop meters are recorded.
    MetadataResponseData coordinatorLeg = requireResponse(responses, coordinatorRoute);
    merged.setClusterId(coordinatorLeg.clusterId());
    merged.setControllerId(coordinatorLeg.controllerId());
    merged.setTopics(mergeTopics(responses, resolver, meter, sessionId));
    // This is reached only when the union succeeds.
    meter.metadataUnionCompleted();
    return merged;
  }
}
