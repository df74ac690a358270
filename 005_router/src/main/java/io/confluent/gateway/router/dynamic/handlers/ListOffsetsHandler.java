/*
 * Serves LIST_OFFSETS by forwarding it to the addressed broker, but first rejects any replicaId
 * other than the consumer sentinel. It supplies the partitioned base class with four hooks: the
 * topic names to check against the connection's bound route, a way to strip mis-routed topics from
 * a copy of the request, an empty response, and per-partition error entries for the stripped
 * topics.
 */
package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.dynamic.dispatch.RoutingExchange;
import io.kroxylicious.kafka.common.message.ListOffsetsRequestData;
import io.kroxylicious.kafka.common.message.ListOffsetsResponseData;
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
 * Per-partition forwarding handler for LIST_OFFSETS with partial-set semantics.
 *
 * <ul>
 *   <li><b>Non-consumer {@code replicaId} is rejected.</b> Only the consumer sentinel
 *       ({@code -1}) is supported; any other replicaId triggers {@link Errors#INVALID_REQUEST}.</li>
 *   <li><b>Cross-cluster validation</b> is delegated to {@link PartitionedForwardingHandler}:
 *       mis-routed topics are removed from the forwarded request and answered with per-partition
 *       error codes.</li>
 * </ul>
 */
public final class ListOffsetsHandler extends PartitionedForwardingHandler {

  @Override
  public CompletionStage<RouterResponse> handle(RoutingExchange x) {
    ListOffsetsRequestData request = (ListOffsetsRequestData) x.request();
    // This runs before super.handle, so a follower-style replicaId is rejected even on a bootstrap
    // connection and before any cross-cluster check.
    if (request.replicaId() != CONSUMER_REPLICA_ID) {
      return rejectNonConsumerReplica(x, request.replicaId());
    }
    return super.handle(x);
  }

  @Override
  protected Set<String> requestedTopics(RoutingExchange x) {
    ListOffsetsRequestData request = (ListOffsetsRequestData) x.request();
    // Null or blank names are filtered out, so they are never reported as mis-routed and stay in
    // any forwarded request. Repeated topic entries collapse to one name.
    return request.topics().stream()
        .map(ListOffsetsRequestData.ListOffsetsTopic::name)
        .filter(name -> name != null && !name.isBlank())
        .collect(Collectors.toSet());
  }

  @Override
  protected Optional<ApiMessage> removeMisRoutedTopics(ApiMessage request, Set<String> rejected) {
    ListOffsetsRequestData req = (ListOffsetsRequestData) request;
    // Works on duplicates, so the incoming request is left unchanged. Example: topics A and B with
    // rejected {B} give a copy holding only A; with rejected {A, B} nothing is kept and empty is
    // returned, leaving no request to forward.
    List<ListOffsetsRequestData.ListOffsetsTopic> kept = req.topics().stream()
        .filter(topic -> !rejected.contains(topic.name()))
        .map(ListOffsetsRequestData.ListOffsetsTopic::duplicate)
        .toList();
    if (kept.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(req.duplicate().setTopics(kept));
  }

  @Override
  protected ApiMessage emptyResponse() {
    return new ListOffsetsResponseData();
  }

  @Override
  protected ApiMessage appendRejected(ApiMessage response, ApiMessage request, Set<String> rejected) {
    ListOffsetsResponseData resp = (ListOffsetsResponseData) response;
    ListOffsetsRequestData req = (ListOffsetsRequestData) request;
    for (ListOffsetsRequestData.ListOffsetsTopic topic : req.topics()) {
      if (!rejected.contains(topic.name())) {
        continue;
      }
      List<ListOffsetsResponseData.ListOffsetsPartitionResponse> partitions = new ArrayList<>();
      // Each requested partition of a rejected topic gets its own entry, so the client gets an
      // answer for every partition it asked about. A rejected name listed twice yields two topic
      // blocks.
      topic.partitions().forEach(p -> partitions.add(buildRejectedErrorResponse(p)));
      resp.topics().add(new ListOffsetsResponseData.ListOffsetsTopicResponse()
          .setName(topic.name())
          .setPartitions(partitions));
    }
    return resp;
  }

  private static ListOffsetsResponseData.ListOffsetsPartitionResponse buildRejectedErrorResponse(
      ListOffsetsRequestData.ListOffsetsPartition p) {
    // A Kafka client treats NOT_LEADER_OR_FOLLOWER as a cue to refresh metadata and retry. A value
    // of -1 in timestamp, offset and leader epoch marks each as unknown.
    return new ListOffsetsResponseData.ListOffsetsPartitionResponse()
        .setPartitionIndex(p.partitionIndex())
        .setErrorCode(Errors.NOT_LEADER_OR_FOLLOWER.code())
        .setTimestamp(-1L)
        .setOffset(-1L)
        .setLeaderEpoch(-1);
  }
}
