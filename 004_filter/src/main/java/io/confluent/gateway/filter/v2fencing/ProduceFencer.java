/*
 * Strips Produce topics that the shared fencing state blocks and answers them with per-partition
 * error entries, resolving names first for topics sent only by id. onRequest collects those ids
 * and, only when some exist, waits on the context's asynchronous name lookup before calling fence;
 * otherwise fence runs at once with an empty mapping. fence forwards untouched, drops or answers
 * locally when everything was fenced, or forwards the rest, and it stashes error entries by
 * correlation id only when acks is non-zero and some topics remain. onResponse removes that stash
 * and appends it to the upstream response, so the map is shared and onRequest must precede
 * onResponse for each id.
 */
package io.confluent.gateway.filter.v2fencing;

import io.confluent.gateway.filter.v2fencing.metrics.FenceMeter;
import io.kroxylicious.kafka.common.Uuid;
import io.kroxylicious.kafka.common.message.ProduceRequestData;
import io.kroxylicious.kafka.common.message.ProduceResponseData;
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
 * Per-API fencing handler for Produce. Topics carried only by id are resolved to names via
 * {@link io.kroxylicious.proxy.filter.FilterContext#topicNames(java.util.Collection)} before
 * evaluating block rules.
 *
 * <p>On blocked-topic match the request topic is stripped from the forwarded request and a partial
 * error response is stashed by correlation id and merged back on the upstream response. If every
 * requested topic is blocked the request short-circuits with the full error response.
 */
final class ProduceFencer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProduceFencer.class);
    /**
     * Metering and log label that separates this fencer from the consume-side fencers.
     */
    private static final String PLANE = "produce";

    private final FencingFilterV2State state;
    private final FenceMeter meter;
    private final short errorCode;
    /**
     * Holds error entries only for partially fenced requests with non-zero acks until onResponse
     * takes them.
     */
    private final Map<Integer, List<ProduceResponseData.TopicProduceResponse>> fencedByCorrelation = new HashMap<>();

    ProduceFencer(FencingFilterV2State state, FenceMeter meter) {
        this.state = state;
        this.meter = meter;
        this.errorCode = FencingErrors.forApi(ApiKeys.PRODUCE).code();
    }

    CompletionStage<RequestFilterResult> onRequest(
                                                   RequestHeaderData header,
                                                   ProduceRequestData request,
                                                   FilterContext context) {

        // Empty when the state has no topic rules or every topic carries a usable name, which
        // keeps those requests on the synchronous path.
        final List<Uuid> unresolvedIds = idsNeedingResolution(request);

        if (unresolvedIds.isEmpty()) {
            return fence(header, request, context, Map.of());
        }

        // A failed resolution falls back to an empty mapping, so the affected topics are fenced
        // instead of failing the request.
        return context.topicNames(unresolvedIds)
                .handle((mapping, ex) -> mapping)
                .thenCompose(mapping -> fence(header, request, context,
                        mapping != null ? mapping.topicNames() : Map.of()));
    }

    /**
     * Called inline or from the lookup's continuation; ids absent from resolvedNames read as null
     * in effectiveName.
     */
    private CompletionStage<RequestFilterResult> fence(
                                                       RequestHeaderData header,
                                                       ProduceRequestData request,
                                                       FilterContext context,
                                                       Map<Uuid, String> resolvedNames) {

        final List<ProduceResponseData.TopicProduceResponse> fenced = new ArrayList<>();

        request.topicData().removeIf(topic -> {
            // A null name here means an id-only topic that the lookup did not resolve.
            final String name = effectiveName(topic, resolvedNames);
            if (!isBlocked(name)) {
                return false;
            }
            recordFenced(name, context);
            fenced.add(topicResponse(topic));
            return true;
        });

        if (fenced.isEmpty()) {
            return context.forwardRequest(header, request);
        }

        // Computed after removeIf, so it reflects what would actually be forwarded.
        final boolean allFenced = request.topicData().isEmpty();

        // acks=0 expects no response: drop the request when every topic was fenced, otherwise
        // forward the remaining topics without stashing error results.
        if (request.acks() == 0) {
            // A stash here would never be removed, because with acks=0 no upstream response
            // reaches onResponse to consume it.
            return allFenced
                    ? context.requestFilterResultBuilder().drop().completed()
                    : context.forwardRequest(header, request);
        }

        // With acks non-zero and every topic fenced, the error response is returned locally and
        // nothing is stashed.
        if (allFenced) {
            return context.requestFilterResultBuilder()
                    .shortCircuitResponse(errorResponse(fenced))
                    .completed();
        }

        // Example: acks=1, topics A and B with B blocked on partitions 0 and 1; A is forwarded and
        // B's two error partitions are appended when the response arrives.
        fencedByCorrelation.put(header.correlationId(), fenced);
        return context.forwardRequest(header, request);
    }

    CompletionStage<ResponseFilterResult> onResponse(
                                                     ResponseHeaderData header,
                                                     ProduceResponseData response,
                                                     FilterContext context) {

        // remove ensures a stashed list is appended to at most one response.
        final List<ProduceResponseData.TopicProduceResponse> fenced = fencedByCorrelation.remove(header.correlationId());

        if (fenced != null) {
            response.responses().addAll(fenced);
        }
        return context.forwardResponse(header, response);
    }

    private List<Uuid> idsNeedingResolution(ProduceRequestData request) {
        // Without topic rules no name could change the outcome, so no lookup is issued.
        if (!state.hasTopicRules()) {
            return List.of();
        }
        final List<Uuid> ids = new ArrayList<>();
        for (ProduceRequestData.TopicProduceData topic : request.topicData()) {
            if (isIdBased(topic)) {
                ids.add(topic.topicId());
            }
        }
        return ids;
    }

    private boolean isBlocked(String name) {
        // Ids are only sent for lookup when topic rules exist, so a failed or partial lookup
        // fences those topics here as long as the rules are still present.
        if (name == null && state.hasTopicRules()) {
            // Unresolved topic ID: treat as blocked when any topic rule could be relevant
            return true;
        }
        return state.isBlocked(ApiKeys.PRODUCE, name);
    }

    private void recordFenced(String topic, FilterContext context) {
        meter.recordFenced(PLANE, topic);
        LOGGER.atDebug()
                .addKeyValue("sessionId", context.sessionId())
                .addKeyValue("plane", PLANE)
                .addKeyValue("topic", StringUtils.isBlank(topic) ? "UNKNOWN" : topic)
                .log("Fenced Produce request");
    }

    /**
     * A non-empty name wins over the id; otherwise the id is looked up, and a miss is logged and
     * returned as null for isBlocked.
     */
    private static String effectiveName(ProduceRequestData.TopicProduceData topic, Map<Uuid, String> resolvedNames) {
        if (topic.name() != null && !topic.name().isEmpty()) {
            return topic.name();
        }
        final String name = resolvedNames.get(topic.topicId());
        if (name == null) {
            LOGGER.warn("Could not resolve topic name for topicId={}", topic.topicId());
        }
        return name;
    }

    /**
     * Example: an empty name with a non-zero id needs lookup; an empty name with the zero id does
     * not, so it is never sent to the lookup.
     */
    private static boolean isIdBased(ProduceRequestData.TopicProduceData topic) {
        return (topic.name() == null || topic.name().isEmpty()) && !Uuid.ZERO_UUID.equals(topic.topicId());
    }

    private ProduceResponseData errorResponse(List<ProduceResponseData.TopicProduceResponse> fenced) {
        final var response = new ProduceResponseData();
        response.responses().addAll(fenced);
        return response;
    }

    /**
     * Echoes the request's name and id so each error entry is identified the way the client sent
     * the topic, with one error partition per produced partition index.
     */
    private ProduceResponseData.TopicProduceResponse topicResponse(ProduceRequestData.TopicProduceData topic) {
        final var topicResponse = new ProduceResponseData.TopicProduceResponse()
                .setName(topic.name())
                .setTopicId(topic.topicId());
        for (ProduceRequestData.PartitionProduceData partition : topic.partitionData()) {
            topicResponse.partitionResponses().add(new ProduceResponseData.PartitionProduceResponse()
                    .setIndex(partition.index())
                    .setErrorCode(errorCode));
        }
        return topicResponse;
    }
}
