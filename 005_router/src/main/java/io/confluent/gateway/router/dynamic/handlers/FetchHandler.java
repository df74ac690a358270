/*
 * Supplies the Fetch-specific hooks of PartitionedForwardingHandler. These hooks read a request's
 * topic names, take out topics bound for the wrong route, start an empty reply, and add a
 * per-partition error for each rejected topic. Each hook casts its message to the Fetch request or
 * response type, so it expects only Fetch messages. Topics are matched by name. SupportedApis caps
 * FETCH at 12, so requests reaching this handler name their topics rather than relying on ids.
 */
package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.dynamic.dispatch.RoutingExchange;
import io.kroxylicious.kafka.common.message.FetchRequestData;
import io.kroxylicious.kafka.common.message.FetchResponseData;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.kafka.common.record.internal.MemoryRecords;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * {@code Fetch}, forwarded through {@link PartitionedForwardingHandler}: topics mis-routed for this
 * connection are removed from the request and answered with {@code NOT_LEADER_OR_FOLLOWER}.
 */
public final class FetchHandler extends PartitionedForwardingHandler {

    @Override
    protected Set<String> requestedTopics(RoutingExchange x) {
        FetchRequestData request = (FetchRequestData) x.request();
        // Null and blank names are skipped, so topics "a", "" and null give {"a"}.
        return request.topics().stream()
                .map(FetchRequestData.FetchTopic::topic)
                .filter(name -> name != null && !name.isBlank())
                .collect(Collectors.toSet());
    }

    @Override
    protected Optional<ApiMessage> removeMisRoutedTopics(ApiMessage request, Set<String> misRoutedTopics) {
        FetchRequestData req = (FetchRequestData) request;
        // The filter keeps request order, and each kept topic is duplicated together with its
        // partition list.
        List<FetchRequestData.FetchTopic> kept = req.topics().stream()
                .filter(topic -> !misRoutedTopics.contains(topic.topic()))
                .map(FetchRequestData.FetchTopic::duplicate)
                .toList();
        // If every topic is mis-routed, an empty Optional is returned instead of a request with no
        // topics.
        if (kept.isEmpty()) {
            return Optional.empty();
        }
        // Only the duplicate gets the narrowed list; the incoming request is unchanged.
        return Optional.of(req.duplicate().setTopics(kept));
    }

    @Override
    protected ApiMessage emptyResponse() {
        // A reply with no topic responses, which appendRejected fills in.
        return new FetchResponseData();
    }

    @Override
    protected ApiMessage appendRejected(ApiMessage response, ApiMessage request, Set<String> rejected) {
        FetchResponseData resp = (FetchResponseData) response;
        FetchRequestData req = (FetchRequestData) request;
        // This walks the request, not the rejected set, so each rejected topic gets one error per
        // partition it asked for. For example, rejected topic t with partitions 0 and 3 yields an
        // entry for t holding two NOT_LEADER_OR_FOLLOWER partitions, with indices 0 and 3.
        for (FetchRequestData.FetchTopic topic : req.topics()) {
            if (!rejected.contains(topic.topic())) {
                continue;
            }
            List<FetchResponseData.PartitionData> partitions = new ArrayList<>();
            topic.partitions().forEach(p -> partitions.add(buildRejectedErrorResponse(p)));
            resp.responses().add(new FetchResponseData.FetchableTopicResponse()
                    .setTopic(topic.topic())
                    .setPartitions(partitions));
        }
        // The assembled response carries no fetch session.
        return resp.setSessionId(0);
    }

    /** Per-partition error {@code NOT_LEADER_OR_FOLLOWER} for a fetch the gateway could not route. */
    private static FetchResponseData.PartitionData buildRejectedErrorResponse(FetchRequestData.FetchPartition partition) {
        // The offsets are set to -1 and the records to empty, so the entry carries only the error
        // code and no data.
        return new FetchResponseData.PartitionData()
                .setPartitionIndex(partition.partition())
                .setErrorCode(Errors.NOT_LEADER_OR_FOLLOWER.code())
                .setHighWatermark(-1L)
                .setLastStableOffset(-1L)
                .setLogStartOffset(-1L)
                .setRecords(MemoryRecords.EMPTY);
    }
}
