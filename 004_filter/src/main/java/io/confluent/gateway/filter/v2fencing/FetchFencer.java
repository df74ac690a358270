/*
 * Removes fenced topics from Fetch requests before they reach the broker and restores them as
 * empty, error-free partitions in the reply. The request path may first resolve topic IDs to
 * names, but only when some rule matches on topic. Topics that are dropped are either answered at
 * once, when nothing is left to send, or kept in a map keyed by correlation id until the broker's
 * response comes back and they can be added to it. The request path fills that map and the
 * response path empties it.
 */
package io.confluent.gateway.filter.v2fencing;

import io.confluent.gateway.filter.v2fencing.metrics.FenceMeter;
import io.kroxylicious.kafka.common.Uuid;
import io.kroxylicious.kafka.common.message.FetchRequestData;
import io.kroxylicious.kafka.common.message.FetchResponseData;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.ResponseHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.kafka.common.record.internal.MemoryRecords;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.RequestFilterResult;
import io.kroxylicious.proxy.filter.ResponseFilterResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fences the {@code consume} plane on Fetch.
 *
 * <p>On the request, blocked topics are dropped from the Fetch before it reaches the broker; a
 * fully-fenced Fetch short-circuits with empty results, delayed by its {@code maxWaitMs}.
 *
 * <p>On the response, the dropped topics are re-added as empty partitions so a client still sees
 * every partition it asked for, just with no records.
 */
final class FetchFencer {

    private static final Logger LOGGER = LoggerFactory.getLogger(FetchFencer.class);
    private static final String PLANE = "consume";

    private final FencingFilterV2State state;
    private final FenceMeter meter;
    /**
     * An entry is added only for a partly fenced Fetch that is still forwarded, and it is removed
     * when the response with the same correlation id comes back.
     */
    private final Map<Integer, List<FetchResponseData.FetchableTopicResponse>> fencedByCorrelation =
            new HashMap<>();

    FetchFencer(final FencingFilterV2State state, final FenceMeter meter) {
        this.state = state;
        this.meter = meter;
    }

    CompletionStage<RequestFilterResult> onRequest(
            final RequestHeaderData requestHeader, final FetchRequestData request, final FilterContext context) {
        // This list is empty when no rule matches on topic, or when every topic is addressed by
        // name.
        final List<Uuid> unresolvedIds = idsNeedingResolution(request);
        if (unresolvedIds.isEmpty()) {
            return fence(requestHeader, request, context, Map.of());
        }

        // A failed lookup turns into a null mapping, which becomes an empty map. Every ID-only
        // topic then has a null name and is fenced by isBlocked's fail-closed check, so the Fetch
        // still goes ahead.
        return context.topicNames(unresolvedIds)
                .handle((mapping, ex) -> mapping)
                .thenCompose(mapping -> fence(
                        requestHeader,
                        request,
                        context,
                        mapping != null ? mapping.topicNames() : Map.of()));
    }

    private CompletionStage<RequestFilterResult> fence(
            final RequestHeaderData requestHeader,
            final FetchRequestData request,
            final FilterContext context,
            final Map<Uuid, String> resolvedNames) {
        final List<FetchResponseData.FetchableTopicResponse> fenced = new ArrayList<>();
        // Changes the client's request in place: blocked topics leave the request, and each leaves
        // behind a placeholder built from its own partition list.
        request.topics().removeIf(topic -> {
            final String name = effectiveName(topic, resolvedNames);
            if (isBlocked(name)) {
                recordFenced(name, context);
                fenced.add(emptyTopicResponse(topic));
                return true;
            }
            return false;
        });

        // Nothing was fenced, so the request goes on with no map entry, and onResponse will find
        // nothing to add.
        if (fenced.isEmpty()) {
            return context.forwardRequest(requestHeader, request);
        }
        // For example, if both topics of a two-topic Fetch are blocked, the broker is never
        // contacted and the client gets both topics back with no records.
        if (request.topics().isEmpty()) {
            // No partitions left for the broker, so answer locally with the empty topics, held for
            // the Fetch's maxWaitMs as a long-poll would be.
            final FetchResponseData response = emptyResponse(fenced);
            return context.requestFilterResultBuilder().shortCircuitResponse(response).completed()
                    .thenCompose(result -> heldFor(request.maxWaitMs(), result));
        }

        // Some topics remain for the broker, so the placeholders wait here until the matching
        // response arrives.
        fencedByCorrelation.put(requestHeader.correlationId(), fenced);
        return context.forwardRequest(requestHeader, request);
    }

    CompletionStage<ResponseFilterResult> onResponse(
            final ResponseHeaderData responseHeader, final FetchResponseData response, final FilterContext context) {
        // Using remove means each entry is consumed once; responses with no entry pass through
        // unchanged.
        final List<FetchResponseData.FetchableTopicResponse> fenced =
                fencedByCorrelation.remove(responseHeader.correlationId());
        if (fenced != null) {
            // Appends the placeholders after the broker's topics, so together they cover every
            // topic the client asked for.
            response.responses().addAll(fenced);
        }
        return context.forwardResponse(responseHeader, response);
    }

    private List<Uuid> idsNeedingResolution(final FetchRequestData request) {
        // With no topic rules the decision does not depend on the name, so no lookup is needed.
        if (!state.hasTopicRules()) {
            return List.of();
        }
        final List<Uuid> ids = new ArrayList<>();
        for (final FetchRequestData.FetchTopic topic : request.topics()) {
            if (isIdBased(topic)) {
                ids.add(topic.topicId());
            }
        }
        return ids;
    }

    private boolean isBlocked(final String name) {
        // For example, if a rule fences only "orders" and a topic ID cannot be resolved, that
        // topic is fenced even if it is not "orders".
        if (name == null && state.hasTopicRules()) {
            return true; // unresolved name on a topic-scoped rule set must fail closed
        }
        return state.isBlocked(ApiKeys.FETCH, name);
    }

    private void recordFenced(final String topic, final FilterContext context) {
        meter.recordFenced(PLANE, topic);
        LOGGER.atDebug()
                .addKeyValue("sessionId", context.sessionId())
                .addKeyValue("plane", PLANE)
                .addKeyValue("topic", StringUtils.isBlank(topic) ? "UNKNOWN" : topic)
                .log("Fenced Fetch request");
    }

    private static String effectiveName(
            final FetchRequestData.FetchTopic topic, final Map<Uuid, String> resolvedNames) {
        // A name that is present takes precedence over any resolved ID.
        if (topic.topic() != null && !topic.topic().isEmpty()) {
            return topic.topic();
        }
        final String name = resolvedNames.get(topic.topicId());
        if (name == null) {
            LOGGER.warn("Could not resolve topic name for topicId={}", topic.topicId());
        }
        return name;
    }

    private static boolean isIdBased(final FetchRequestData.FetchTopic topic) {
        // Uuid.ZERO_UUID marks an absent ID, so a topic with neither a name nor an ID is not sent
        // for resolution.
        return (topic.topic() == null || topic.topic().isEmpty())
                && !Uuid.ZERO_UUID.equals(topic.topicId());
    }

    private static FetchResponseData emptyResponse(
            final List<FetchResponseData.FetchableTopicResponse> fenced) {
        final FetchResponseData response = new FetchResponseData();
        response.responses().addAll(fenced);
        return response;
    }

    private static FetchResponseData.FetchableTopicResponse emptyTopicResponse(
            final FetchRequestData.FetchTopic topic) {
        // Copies both name and ID from the request, so the placeholder is addressed the same way
        // the client addressed the topic.
        final FetchResponseData.FetchableTopicResponse topicResponse = new FetchResponseData.FetchableTopicResponse()
                .setTopic(topic.topic())
                .setTopicId(topic.topicId());
        for (final FetchRequestData.FetchPartition partition : topic.partitions()) {
            // Each requested partition comes back with error NONE and no records, so the client
            // sees it as having no new data.
            topicResponse.partitions().add(new FetchResponseData.PartitionData()
                    .setPartitionIndex(partition.partition())
                    .setErrorCode(Errors.NONE.code())
                    .setRecords(MemoryRecords.EMPTY));
        }
        return topicResponse;
    }

    private static CompletionStage<RequestFilterResult> heldFor(
            final int maxWaitMs, final RequestFilterResult result) {
        // A zero or negative wait returns at once. Otherwise the result completes on the common
        // pool after the delay; for example, maxWaitMs 500 answers about 500 ms later.
        if (maxWaitMs <= 0) {
            return CompletableFuture.completedFuture(result);
        }
        final CompletableFuture<RequestFilterResult> held = new CompletableFuture<>();
        CompletableFuture.delayedExecutor(maxWaitMs, TimeUnit.MILLISECONDS)
                .execute(() -> held.complete(result));
        return held;
    }
}
