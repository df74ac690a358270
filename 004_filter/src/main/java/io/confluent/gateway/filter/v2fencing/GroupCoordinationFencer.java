/*
 * Decides, for group-coordination and transaction requests, whether to forward them or answer them
 * locally with the error code FencingErrors sets for that API. These requests carry no topic, so
 * the rule set is asked with a null topic, and only a rule that constrains no topics can match. A
 * fenced request is short-circuited without closing the connection, and it is counted under the
 * "consume" or "transaction" plane with no topic.
 */
package io.confluent.gateway.filter.v2fencing;

import io.confluent.gateway.filter.authswap.response.ErrorResponseBuilderRegistry;
import io.confluent.gateway.filter.v2fencing.config.TrafficType;
import io.confluent.gateway.filter.v2fencing.metrics.FenceMeter;
import io.kroxylicious.kafka.common.message.HeartbeatRequestData;
import io.kroxylicious.kafka.common.message.HeartbeatResponseData;
import io.kroxylicious.kafka.common.message.JoinGroupRequestData;
import io.kroxylicious.kafka.common.message.JoinGroupResponseData;
import io.kroxylicious.kafka.common.message.LeaveGroupRequestData;
import io.kroxylicious.kafka.common.message.LeaveGroupResponseData;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.SyncGroupRequestData;
import io.kroxylicious.kafka.common.message.SyncGroupResponseData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.RequestFilterResult;

import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fences the {@code consume} plane on the group-coordination APIs (Join/Sync/Heartbeat/Leave)
 * and the {@code transaction} plane on the transaction APIs.
 *
 * <p>These requests are checked without a topic name, so they are fenced only when a rule that
 * constrains no topics matches them.
 */
final class GroupCoordinationFencer {

    private static final Logger LOGGER = LoggerFactory.getLogger(GroupCoordinationFencer.class);
    /**
     * Label used for group APIs; recordFenced swaps in "transaction" for transaction APIs.
     */
    private static final String PLANE = "consume";

    private final FencingFilterV2State state;
    private final FenceMeter meter;

    GroupCoordinationFencer(final FencingFilterV2State state, final FenceMeter meter) {
        this.state = state;
        this.meter = meter;
    }

    CompletionStage<RequestFilterResult> onJoinGroup(
            final RequestHeaderData requestHeader, final JoinGroupRequestData request, final FilterContext context) {
        // The response is passed as a Supplier, so it is built only when the request is actually
        // fenced.
        return forwardOrFence(
                ApiKeys.JOIN_GROUP, requestHeader, request, context,
                () -> new JoinGroupResponseData().setErrorCode(errorCode(ApiKeys.JOIN_GROUP)));
    }

    CompletionStage<RequestFilterResult> onSyncGroup(
            final RequestHeaderData requestHeader, final SyncGroupRequestData request, final FilterContext context) {
        return forwardOrFence(
                ApiKeys.SYNC_GROUP, requestHeader, request, context,
                () -> new SyncGroupResponseData().setErrorCode(errorCode(ApiKeys.SYNC_GROUP)));
    }

    CompletionStage<RequestFilterResult> onHeartbeat(
            final RequestHeaderData requestHeader, final HeartbeatRequestData request, final FilterContext context) {
        return forwardOrFence(
                ApiKeys.HEARTBEAT, requestHeader, request, context,
                () -> new HeartbeatResponseData().setErrorCode(errorCode(ApiKeys.HEARTBEAT)));
    }

    CompletionStage<RequestFilterResult> onLeaveGroup(
            final RequestHeaderData requestHeader, final LeaveGroupRequestData request, final FilterContext context) {
        return forwardOrFence(
                ApiKeys.LEAVE_GROUP, requestHeader, request, context,
                () -> new LeaveGroupResponseData().setErrorCode(errorCode(ApiKeys.LEAVE_GROUP)));
    }

    /**
     * The transaction APIs are checked without a topic name too. Their error response is built by
     * the shared error response builders.
     */
    CompletionStage<RequestFilterResult> onTransaction(
            final ApiKeys apiKey, final RequestHeaderData requestHeader, final ApiMessage request, final FilterContext context) {
        // orElseThrow means that, if no builder is registered for apiKey, a fenced request throws
        // NoSuchElementException out of this call instead of returning a response.
        return forwardOrFence(
                apiKey, requestHeader, request, context,
                () -> ErrorResponseBuilderRegistry.createErrorResponse(apiKey, request, errorCode(apiKey)).orElseThrow());
    }

    /**
     * A null topic skips every rule that lists topics or patterns, so the first rule with no
     * topics whose plane covers apiKey decides. That rule can also allow the request when its
     * blocked flag is false.
     */
    private CompletionStage<RequestFilterResult> forwardOrFence(
            final ApiKeys apiKey, final RequestHeaderData requestHeader, final ApiMessage request,
            final FilterContext context, final Supplier<ApiMessage> fencedResponse) {
        // Group coordination is topic-less, so it only ever fences against a whole-plane rule.
        if (state.isBlocked(apiKey, null)) {
            recordFenced(apiKey, context);
            // The broker never sees the request, and the client gets the error while its
            // connection stays open.
            return context.requestFilterResultBuilder()
                    .shortCircuitResponse(fencedResponse.get())
                    .completed();
        }
        return context.forwardRequest(requestHeader, request);
    }

    private void recordFenced(final ApiKeys apiKey, final FilterContext context) {
        // The label comes from the TRANSACTION plane's own coverage, so any API that plane does
        // not cover is labelled "consume".
        final String plane = TrafficType.TRANSACTION.covers(apiKey) ? "transaction" : PLANE;
        // The topic is null because these requests name none.
        meter.recordFenced(plane, null);
        LOGGER.atDebug()
                .addKeyValue("sessionId", context.sessionId())
                .addKeyValue("plane", plane)
                .addKeyValue("apiKey", apiKey.name)
                .log("Fenced group-coordination request");
    }

    private static short errorCode(final ApiKeys apiKey) {
        // forApi throws UnsupportedOperationException for an unmapped API. Every key
        // FencingFilterV2 routes here is mapped, to COORDINATOR_LOAD_IN_PROGRESS.
        return FencingErrors.forApi(apiKey).code();
    }
}
