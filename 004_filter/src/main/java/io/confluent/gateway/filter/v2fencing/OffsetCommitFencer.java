/*
 * Strips OffsetCommit topics that the shared fencing state blocks and answers them with
 * per-partition error entries, but first resolves names for topics sent only by id. onRequest
 * collects those ids and, only when some exist, waits on the context's asynchronous name lookup
 * before calling fence; otherwise fence runs at once with an empty mapping. fence then forwards
 * the request untouched, answers it locally, or forwards the rest and stashes error entries by
 * correlation id. onResponse removes that stash and appends it to the upstream response, so the
 * two handlers share the map and must run in that order for a given id.
 */
package io.confluent.gateway.filter.v2fencing;

import io.confluent.gateway.filter.v2fencing.metrics.FenceMeter;
import io.kroxylicious.kafka.common.Uuid;
import io.kroxylicious.kafka.common.message.OffsetCommitRequestData;
import io.kroxylicious.kafka.common.message.OffsetCommitResponseData;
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
 * Per-API fencing handler for OffsetCommit. Topics carried only by id are resolved to names via
 * {@link io.kroxylicious.proxy.filter.FilterContext#topicNames(java.util.Collection)} before
 * evaluating block rules, mirroring {@link ProduceFencer}.
 *
 * <p>On blocked-topic match the request topic is stripped from the forwarded request and a partial
 * error response is stashed by correlation id and merged back on the upstream response. If every
 * requested topic is blocked the request short-circuits with the full error response.
 */
final class OffsetCommitFencer {

    private static final Logger LOGGER = LoggerFactory.getLogger(OffsetCommitFencer.class);
    private static final String PLANE = "consume";

    private final FencingFilterV2State state;
    private final FenceMeter meter;
    private final short errorCode;
    /**
     * Holds error entries only for partially fenced requests until onResponse removes them.
     */
    private final Map<Integer, List<OffsetCommitResponseData.OffsetCommitResponseTopic>> fencedByCorrelation = new HashMap<>();

    OffsetCommitFencer(FencingFilterV2State state, FenceMeter meter) {
        this.state = state;
        this.meter = meter;
        this.errorCode = FencingErrors.forApi(ApiKeys.OFFSET_COMMIT).code();
    }

    CompletionStage<RequestFilterResult> onRequest(
                                                   RequestHeaderData header,
                                                   OffsetCommitRequestData request,
                                                   FilterContext context) {

        // Empty both when the state has no topic rules and when every topic carries a usable name,
        // which keeps those requests on the synchronous path.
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
     * Runs either inline or inside the lookup's continuation; resolvedNames holds only the ids the
     * lookup answered, so any other id reads as null in effectiveName.
     */
    private CompletionStage<RequestFilterResult> fence(
                                                       RequestHeaderData header,
                                                       OffsetCommitRequestData request,
                                                       FilterContext context,
                                                       Map<Uuid, String> resolvedNames) {

        final List<OffsetCommitResponseData.OffsetCommitResponseTopic> fenced = new ArrayList<>();

        request.topics().removeIf(topic -> {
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

        // All topics were fenced, so the error response is returned locally and nothing is
        // stashed.
        if (request.topics().isEmpty()) {
            return context.requestFilterResultBuilder()
                    .shortCircuitResponse(errorResponse(fenced))
                    .completed();
        }

        // Only a partial fence leaves an entry behind for onResponse to consume.
        fencedByCorrelation.put(header.correlationId(), fenced);
        return context.forwardRequest(header, request);
    }

    CompletionStage<ResponseFilterResult> onResponse(
                                                     ResponseHeaderData header,
                                                     OffsetCommitResponseData response,
                                                     FilterContext context) {

        // remove ensures a stashed list is appended to at most one response.
        final List<OffsetCommitResponseData.OffsetCommitResponseTopic> fenced =
                fencedByCorrelation.remove(header.correlationId());

        if (fenced != null) {
            response.topics().addAll(fenced);
        }
        return context.forwardResponse(header, response);
    }

    private List<Uuid> idsNeedingResolution(OffsetCommitRequestData request) {
        // Without topic rules no name could change the outcome, so no lookup is issued and every
        // topic goes to fence with an empty mapping.
        if (!state.hasTopicRules()) {
            return List.of();
        }
        final List<Uuid> ids = new ArrayList<>();
        for (OffsetCommitRequestData.OffsetCommitRequestTopic topic : request.topics()) {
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
        return state.isBlocked(ApiKeys.OFFSET_COMMIT, name);
    }

    private void recordFenced(String topic, FilterContext context) {
        meter.recordFenced(PLANE, topic);
        LOGGER.atDebug()
                .addKeyValue("sessionId", context.sessionId())
                .addKeyValue("plane", PLANE)
                .addKeyValue("topic", StringUtils.isBlank(topic) ? "UNKNOWN" : topic)
                .log("Fenced OffsetCommit request");
    }

    /**
     * A non-empty name wins over the id; otherwise the id is looked up, and a miss is logged and
     * returned as null for isBlocked to decide on.
     */
    private static String effectiveName(OffsetCommitRequestData.OffsetCommitRequestTopic topic,
                                        Map<Uuid, String> resolvedNames) {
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
     * Example: an empty name with a non-zero id is id-based and gets looked up; an empty name with
     * the zero id is not, so it is never sent to the lookup.
     */
    private static boolean isIdBased(OffsetCommitRequestData.OffsetCommitRequestTopic topic) {
        return (topic.name() == null || topic.name().isEmpty()) && !Uuid.ZERO_UUID.equals(topic.topicId());
    }

    private OffsetCommitResponseData errorResponse(List<OffsetCommitResponseData.OffsetCommitResponseTopic> fenced) {
        final var response = new OffsetCommitResponseData();
        response.topics().addAll(fenced);
        return response;
    }

    /**
     * Echoes the name and the id as the request carried them, so id-only topics get error entries
     * identified by id and named topics by name.
     */
    private OffsetCommitResponseData.OffsetCommitResponseTopic topicResponse(OffsetCommitRequestData.OffsetCommitRequestTopic topic) {
        final var topicResponse = new OffsetCommitResponseData.OffsetCommitResponseTopic()
                .setName(topic.name())
                .setTopicId(topic.topicId());
        for (OffsetCommitRequestData.OffsetCommitRequestPartition partition : topic.partitions()) {
            topicResponse.partitions().add(new OffsetCommitResponseData.OffsetCommitResponsePartition()
                    .setPartitionIndex(partition.partitionIndex())
                    .setErrorCode(errorCode));
        }
        return topicResponse;
    }
}
