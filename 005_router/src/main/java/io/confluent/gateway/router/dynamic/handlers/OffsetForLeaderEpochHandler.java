/*
 * Serves OFFSET_FOR_LEADER_EPOCH the same way ListOffsetsHandler serves LIST_OFFSETS: a
 * non-consumer replicaId is refused first, then the partitioned base class forwards the request.
 * The base class uses these hooks to find topic names, drop mis-routed topics from a copy, start
 * an empty response and add per-partition errors for the dropped topics.
 */
package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.dynamic.dispatch.RoutingExchange;
import io.kroxylicious.kafka.common.message.OffsetForLeaderEpochRequestData;
import io.kroxylicious.kafka.common.message.OffsetForLeaderEpochResponseData;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.router.RouterResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

/**
 * Per-partition forwarding handler for OFFSET_FOR_LEADER_EPOCH with partial-set semantics.
 * Same validation and mixed-request handling as {@link ListOffsetsHandler}.
 */
public final class OffsetForLeaderEpochHandler extends PartitionedForwardingHandler {

  @Override
  public CompletionStage<RouterResponse> handle(RoutingExchange x) {
    OffsetForLeaderEpochRequestData request = (OffsetForLeaderEpochRequestData) x.request();
    // This runs before super.handle, so a non-consumer replicaId is rejected even on a bootstrap
    // connection and before any cross-cluster check. replicaId exists only from v3.
    if (x.apiVersion() >= 3 && request.replicaId() != CONSUMER_REPLICA_ID) {
      return rejectNonConsumerReplica(x, request.replicaId());
    }
    return super.handle(x);
  }

  @Override
  protected Set<String> requestedTopics(RoutingExchange x) {
    OffsetForLeaderEpochRequestData request = (OffsetForLeaderEpochRequestData) x.request();
    // Names come from the topic field. Null or blank ones are skipped, so such entries are never
    // judged mis-routed and remain in the forwarded request.
    return request.topics().stream()
        .map(OffsetForLeaderEpochRequestData.OffsetForLeaderTopic::topic)
        .filter(name -> name != null && !name.isBlank())
        .collect(Collectors.toSet());
  }

  @Override
  protected Optional<ApiMessage> removeMisRoutedTopics(ApiMessage request, Set<String> rejected) {
    OffsetForLeaderEpochRequestData req = (OffsetForLeaderEpochRequestData) request;
    // A fresh topic collection is built because setTopics takes this collection type rather than a
    // list. Each kept topic is duplicated so the incoming request is not altered.
    OffsetForLeaderEpochRequestData.OffsetForLeaderTopicCollection kept =
        new OffsetForLeaderEpochRequestData.OffsetForLeaderTopicCollection();
    for (OffsetForLeaderEpochRequestData.OffsetForLeaderTopic topic : req.topics()) {
      if (!rejected.contains(topic.topic())) {
        kept.add(topic.duplicate());
      }
    }
    // An empty result means every topic was rejected. For example, topics T1 and T2 with rejected
    // {T1, T2} leave nothing to forward, whereas rejected {T2} yields a copy holding only T1.
    if (kept.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(req.duplicate().setTopics(kept));
  }

  @Override
  protected ApiMessage emptyResponse() {
    return new OffsetForLeaderEpochResponseData();
  }

  @Override
  protected ApiMessage appendRejected(ApiMessage response, ApiMessage request, Set<String> rejected) {
    OffsetForLeaderEpochResponseData resp = (OffsetForLeaderEpochResponseData) response;
    OffsetForLeaderEpochRequestData req = (OffsetForLeaderEpochRequestData) request;
    for (OffsetForLeaderEpochRequestData.OffsetForLeaderTopic topic : req.topics()) {
      if (!rejected.contains(topic.topic())) {
        continue;
      }
      List<OffsetForLeaderEpochResponseData.EpochEndOffset> partitions = new ArrayList<>();
      // Adds one EpochEndOffset for each requested partition of a rejected topic, so a topic asked
      // for with partitions 0 and 3 gets two error entries.
      topic.partitions().forEach(p -> partitions.add(buildRejectedErrorResponse(p)));
      resp.topics().add(new OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResult()
          .setTopic(topic.topic())
          .setPartitions(partitions));
    }
    return resp;
  }

  private static OffsetForLeaderEpochResponseData.EpochEndOffset buildRejectedErrorResponse(
      OffsetForLeaderEpochRequestData.OffsetForLeaderPartition partition) {
    // Clients treat NOT_LEADER_OR_FOLLOWER as a cue to refresh metadata and retry. A value of -1
    // in leader epoch and end offset stands for unknown.
    return new OffsetForLeaderEpochResponseData.EpochEndOffset()
        .setPartition(partition.partition())
        .setErrorCode(Errors.NOT_LEADER_OR_FOLLOWER.code())
        .setLeaderEpoch(-1)
        .setEndOffset(-1L);
  }
}
