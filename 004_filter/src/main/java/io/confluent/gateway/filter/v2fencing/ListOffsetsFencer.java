/*
 * Removes ListOffsets topics that the shared fencing state blocks from a client request and
 * answers them with per-partition error entries built here. onRequest strips the blocked topics in
 * one pass, then either forwards the request untouched, answers it locally, or forwards what
 * remains and keeps the error entries under the request's correlation id. onResponse takes those
 * entries out of the same map and appends them to the upstream response, so onRequest must have
 * run first for that correlation id.
 */
package io.confluent.gateway.filter.v2fencing;

import io.confluent.gateway.filter.v2fencing.metrics.FenceMeter;
import io.kroxylicious.kafka.common.message.ListOffsetsRequestData;
import io.kroxylicious.kafka.common.message.ListOffsetsResponseData;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.ResponseHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.RequestFilterResult;
import io.kroxylicious.proxy.filter.ResponseFilterResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-API fencing handler for ListOffsets. Topics are identified by name, so no topic-name
 * resolution is required.
 *
 * <p>On blocked-topic match the request topic is stripped from the forwarded request and a partial
 * error response stashed by correlation id. If every requested topic is blocked the request
 * short-circuits with the full error response.
 */
final class ListOffsetsFencer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListOffsetsFencer.class);
    private static final String PLANE = "consume";

    private final FencingFilterV2State state;
    private final FenceMeter meter;
    /**
     * Looked up once for LIST_OFFSETS and stamped on every fenced partition entry that
     * topicResponse builds.
     */
    private final short errorCode;
    /**
     * Written by onRequest only for partially fenced requests and cleared by onResponse; unfenced
     * and short-circuited requests leave no entry.
     */
    private final Map<Integer, List<ListOffsetsResponseData.ListOffsetsTopicResponse>> fencedByCorrelation = new HashMap<>();

    ListOffsetsFencer(FencingFilterV2State state, FenceMeter meter) {
        this.state = state;
        this.meter = meter;
        this.errorCode = FencingErrors.forApi(ApiKeys.LIST_OFFSETS).code();
    }

    CompletionStage<RequestFilterResult> onRequest(
                                                   RequestHeaderData header,
                                                   ListOffsetsRequestData request,
                                                   FilterContext context) {

        final List<ListOffsetsResponseData.ListOffsetsTopicResponse> fenced = new ArrayList<>();

        // The predicate both removes a blocked topic in place and, as a side effect, meters it and
        // builds its error entry, so each topic ends up either forwarded or in the fenced list,
        // never both.
        request.topics().removeIf(topic -> {
            if (!state.isBlocked(ApiKeys.LIST_OFFSETS, topic.name())) {
                return false;
            }
            recordFenced(topic.name(), context);
            fenced.add(topicResponse(topic));
            return true;
        });

        if (fenced.isEmpty()) {
            return context.forwardRequest(header, request);
        }

        // Every topic was blocked, so the locally built response is returned and nothing is
        // stashed because the request never goes upstream.
        if (request.topics().isEmpty()) {
            return context.requestFilterResultBuilder()
                    .shortCircuitResponse(errorResponse(fenced))
                    .completed();
        }

        // Example: topics A and B with B blocked on partitions 0 and 1; A is forwarded, and B's
        // entry with two error partitions waits here for the response.
        fencedByCorrelation.put(header.correlationId(), fenced);
        return context.forwardRequest(header, request);
    }

    CompletionStage<ResponseFilterResult> onResponse(
                                                     ResponseHeaderData header,
                                                     ListOffsetsResponseData response,
                                                     FilterContext context) {

        // remove rather than get, so a stashed list is appended to at most one response and is not
        // kept afterwards.
        final List<ListOffsetsResponseData.ListOffsetsTopicResponse> fenced =
                fencedByCorrelation.remove(header.correlationId());

        if (fenced != null) {
            response.topics().addAll(fenced);
        }
        return context.forwardResponse(header, response);
    }

    private void recordFenced(String topic, FilterContext context) {
        meter.recordFenced(PLANE, topic);
        // The log substitutes UNKNOWN for a null or blank name, while the meter receives the name
        // as given.
        LOGGER.atDebug()
                .addKeyValue("sessionId", context.sessionId())
                .addKeyValue("plane", PLANE)
                .addKeyValue("topic", StringUtils.isBlank(topic) ? "UNKNOWN" : topic)
                .log("Fenced ListOffsets request");
    }

    private ListOffsetsResponseData errorResponse(List<ListOffsetsResponseData.ListOffsetsTopicResponse> fenced) {
        final var response = new ListOffsetsResponseData();
        response.topics().addAll(fenced);
        return response;
    }

    /**
     * One error entry per requested partition index; a topic sent with no partitions yields an
     * entry with an empty partition list.
     */
    private ListOffsetsResponseData.ListOffsetsTopicResponse topicResponse(ListOffsetsRequestData.ListOffsetsTopic topic) {
        final var topicResponse = new ListOffsetsResponseData.ListOffsetsTopicResponse()
                .setName(topic.name());
        for (ListOffsetsRequestData.ListOffsetsPartition partition : topic.partitions()) {
            topicResponse.partitions().add(new ListOffsetsResponseData.ListOffsetsPartitionResponse()
                    .setPartitionIndex(partition.partitionIndex())
                    .setErrorCode(errorCode));
        }
        return topicResponse;
    }
}
