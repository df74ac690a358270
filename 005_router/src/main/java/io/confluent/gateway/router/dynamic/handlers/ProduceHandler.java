package io.confluent.gateway.router.dynamic.handlers;

import io.confluent.gateway.router.dynamic.dispatch.LogKeys;
import io.confluent.gateway.router.dynamic.dispatch.Reasons;
import io.confluent.gateway.router.dynamic.dispatch.RoutingExchange;
import io.kroxylicious.kafka.common.Uuid;
import io.kroxylicious.kafka.common.message.ProduceRequestData;
import io.kroxylicious.kafka.common.message.ProduceResponseData;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.router.RouterResponse;
import io.kroxylicious.proxy.topology.VirtualNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles PRODUCE requests by forwarding them to the node of the connection.
 *
 * <p>Topics not owned by the addressed route are dropped from the forwarded request and answered
 * with NOT_LEADER_OR_FOLLOWER rows, so the client refreshes its metadata.
 *
 * <p>{@code acks=0} gets a distinct treatment: no response is owed, so the handler always responds
 * without a reply; rejected topics are only logged and metered.
 */
public final class ProduceHandler extends PartitionedForwardingHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProduceHandler.class);

    @Override
    public CompletionStage<RouterResponse> handle(RoutingExchange x) {
        ProduceRequestData request = (ProduceRequestData) x.request();
        // Only acks=0 takes a separate path; every other acks value gets the shared path with
        // rejected rows in the reply.
        if (request.acks() != 0) {
            return super.handle(x);
        }

        // acks=0 is fire-and-forget: no response is sent to the client.
        Optional<VirtualNode> node = x.context().virtualNode();
        // This path does not go through super.handle, so the node check is repeated here.
        if (node.isEmpty()) {
            return bootstrapConnectionError(x);
        }

        Set<String> rejected = misRoutedTopics(x);
        // Stays the original request when nothing is rejected.
        ApiMessage forwarded = request;
        if (!rejected.isEmpty()) {
            // Forward only the owned remainder; with nothing owned there is nothing to send at all.
            // Either way respond without a reply, and never append rejected rows.
            x.withContext(LOGGER.atWarn())
                    .addKeyValue("rejectedTopics", rejected)
                    .addKeyValue(LogKeys.KRX_ROUTE, x.boundRoute().orElse(null))
                    .addKeyValue(LogKeys.REASON, Reasons.CROSS_CLUSTER_OWNERSHIP)
                    .log("Dropping disowned topics from acks=0 PRODUCE (stale metadata); no reply to client");
            x.state().meter().rejected(x.apiKey(), Reasons.CROSS_CLUSTER_OWNERSHIP);
            Optional<ApiMessage> kept = removeMisRoutedTopics(request, rejected);
            if (kept.isEmpty()) {
                // Every topic was rejected, so nothing is sent, but the exchange must still
                // complete without a reply.
                return x.context().respondWithoutReply().completed();
            }
            forwarded = kept.get();
        }
        // The backend's answer is ignored, since an acks=0 client expects no reply.
        return x.context().sendRequest(node.get(), x.header(), forwarded)
                .thenCompose(ignored -> x.context().respondWithoutReply().completed());
    }

    @Override
    protected Set<String> requestedTopics(RoutingExchange x) {
        ProduceRequestData request = (ProduceRequestData) x.request();
        // Topics with a null or blank name are left out of the requested set, so they are
        // forwarded without an ownership decision.
        return request.topicData().stream()
                .map(ProduceRequestData.TopicProduceData::name)
                .filter(name -> name != null && !name.isBlank())
                .collect(Collectors.toSet());
    }

    @Override
    protected Optional<ApiMessage> removeMisRoutedTopics(ApiMessage request, Set<String> rejected) {
        ProduceRequestData req = (ProduceRequestData) request;
        ProduceRequestData.TopicProduceDataCollection kept = new ProduceRequestData.TopicProduceDataCollection();
        for (ProduceRequestData.TopicProduceData topic : req.topicData()) {
            // Names in rejected are dropped; every other topic, including unnamed ones, is kept.
            if (!rejected.contains(topic.name())) {
                kept.add(topic.duplicate());
            }
        }
        // Empty tells the caller there is nothing to forward.
        if (kept.isEmpty()) {
            return Optional.empty();
        }
        // The topic list is replaced on the duplicate, not on req, which appendRejected later
        // reads for the rejected topics.
        return Optional.of(req.duplicate().setTopicData(kept));
    }

    @Override
    protected ApiMessage emptyResponse() {
        return new ProduceResponseData();
    }

    @Override
    protected ApiMessage appendRejected(ApiMessage response, ApiMessage request, Set<String> rejected) {
        ProduceResponseData resp = (ProduceResponseData) response;
        ProduceRequestData req = (ProduceRequestData) request;
        for (ProduceRequestData.TopicProduceData topic : req.topicData()) {
            // Owned topics get their rows from the backend response; only rejected topics are
            // added here.
            if (!rejected.contains(topic.name())) {
                continue;
            }
            List<ProduceResponseData.PartitionProduceResponse> partitions = new ArrayList<>();
            // One error row per requested partition, keeping the partition index so the client can
            // match each row.
            topic.partitionData().forEach(p -> partitions.add(buildRejectedErrorResponse(p)));
            ProduceResponseData.TopicProduceResponse entry = new ProduceResponseData.TopicProduceResponse()
                    .setName(topic.name())
                    .setPartitionResponses(partitions);
            // Only echo the topic id when the client addressed the topic by a non-zero id.
            if (topic.topicId() != null && !topic.topicId().equals(Uuid.ZERO_UUID)) {
                entry.setTopicId(topic.topicId());
            }
            resp.responses().add(entry);
        }
        return resp;
    }

    private static ProduceResponseData.PartitionProduceResponse buildRejectedErrorResponse(ProduceRequestData.PartitionProduceData partition) {
        // NOT_LEADER_OR_FOLLOWER makes the client refresh its metadata; the -1 offsets mark that
        // nothing was appended.
        return new ProduceResponseData.PartitionProduceResponse()
                .setIndex(partition.index())
                .setErrorCode(Errors.NOT_LEADER_OR_FOLLOWER.code())
                .setBaseOffset(-1L)
                .setLogAppendTimeMs(-1L)
                .setLogStartOffset(-1L);
    }
}
