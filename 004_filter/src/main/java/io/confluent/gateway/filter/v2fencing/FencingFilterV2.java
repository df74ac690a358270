/*
 * Routes each Kafka request and response to a per-API fencer chosen by its API key. All fencers
 * share one compiled rule set and one fence meter. The proxy asks this filter to intercept a
 * request only when some rule's plane covers that API, so an empty rule set sees no traffic at
 * all. Responses are intercepted only for the five APIs whose fencers may change the broker's
 * reply. Group-coordination and transaction requests are either forwarded or answered locally with
 * an error, so their responses need no handling here.
 */
package io.confluent.gateway.filter.v2fencing;

import io.confluent.gateway.filter.v2fencing.metrics.FenceMeter;
import io.confluent.gateway.filter.v2fencing.metrics.MicrometerFenceMeter;
import io.kroxylicious.kafka.common.message.FetchRequestData;
import io.kroxylicious.kafka.common.message.FetchResponseData;
import io.kroxylicious.kafka.common.message.HeartbeatRequestData;
import io.kroxylicious.kafka.common.message.JoinGroupRequestData;
import io.kroxylicious.kafka.common.message.LeaveGroupRequestData;
import io.kroxylicious.kafka.common.message.ListOffsetsRequestData;
import io.kroxylicious.kafka.common.message.ListOffsetsResponseData;
import io.kroxylicious.kafka.common.message.OffsetCommitRequestData;
import io.kroxylicious.kafka.common.message.OffsetCommitResponseData;
import io.kroxylicious.kafka.common.message.OffsetForLeaderEpochRequestData;
import io.kroxylicious.kafka.common.message.OffsetForLeaderEpochResponseData;
import io.kroxylicious.kafka.common.message.ProduceRequestData;
import io.kroxylicious.kafka.common.message.ProduceResponseData;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.ResponseHeaderData;
import io.kroxylicious.kafka.common.message.SyncGroupRequestData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.RequestFilter;
import io.kroxylicious.proxy.filter.RequestFilterResult;
import io.kroxylicious.proxy.filter.ResponseFilter;
import io.kroxylicious.proxy.filter.ResponseFilterResult;

import java.util.concurrent.CompletionStage;

/**
 * Plane- and topic-aware fencing.
 *
 * <p>Each fenceable API is handed to its own fencer: Produce, Fetch, ListOffsets, OffsetCommit
 * and OffsetForLeaderEpoch are handled on both request and response; the group-coordination
 * Join/Sync/Heartbeat/Leave APIs and the transaction APIs are handled on the request only.
 *
 * <p>No rules means a pure pass-through.
 */
public class FencingFilterV2 implements RequestFilter, ResponseFilter {

    /**
     * Immutable compiled rules, shared with every fencer and with the factory that built it.
     */
    private final FencingFilterV2State state;
    private final GroupCoordinationFencer groupCoordinationFencer;
    private final ProduceFencer produceFencer;
    private final FetchFencer fetchFencer;
    private final ListOffsetsFencer listOffsetsFencer;
    private final OffsetCommitFencer offsetCommitFencer;
    private final OffsetForLeaderEpochFencer offsetForLeaderEpochFencer;

    public FencingFilterV2(final FencingFilterV2State state) {
        // Production entry point, which records fences through the Micrometer-backed meter.
        this(state, new MicrometerFenceMeter());
    }

    /**
     * Package-private so another FenceMeter can be supplied. Each fencer gets the same state and
     * meter, so fence counts from all APIs go to one place.
     */
    FencingFilterV2(final FencingFilterV2State state, final FenceMeter meter) {
        this.state = state;
        this.groupCoordinationFencer = new GroupCoordinationFencer(state, meter);
        this.produceFencer = new ProduceFencer(state, meter);
        this.fetchFencer = new FetchFencer(state, meter);
        this.listOffsetsFencer = new ListOffsetsFencer(state, meter);
        this.offsetCommitFencer = new OffsetCommitFencer(state, meter);
        this.offsetForLeaderEpochFencer = new OffsetForLeaderEpochFencer(state, meter);
    }

    @Override
    public boolean shouldHandleRequest(final ApiKeys apiKey, final short apiVersion) {
        // True only if at least one rule's plane covers this API; with no rules nothing is
        // intercepted and traffic passes through untouched.
        return state.covers(apiKey);
    }

    @Override
    public boolean shouldHandleResponse(final ApiKeys apiKey, final short apiVersion) {
        // Only these five fencers change responses (Fetch re-adds dropped topics; the others have
        // response handlers of their own). The covers check still applies, so a response is not
        // intercepted for an API that no rule targets.
        switch (apiKey) {
            case PRODUCE:
            case FETCH:
            case LIST_OFFSETS:
            case OFFSET_COMMIT:
            case OFFSET_FOR_LEADER_EPOCH:
                return state.covers(apiKey);
            default:
                return false;
        }
    }

    @Override
    public CompletionStage<RequestFilterResult> onRequest(
            final ApiKeys apiKey, final short apiVersion, final RequestHeaderData requestHeader,
            final ApiMessage request, final FilterContext context) {
        // The casts rely on the framework handing over the message type that matches apiKey; a
        // mismatch would throw ClassCastException here.
        switch (apiKey) {
            case PRODUCE:
                return produceFencer.onRequest(requestHeader, (ProduceRequestData) request, context);
            case FETCH:
                return fetchFencer.onRequest(requestHeader, (FetchRequestData) request, context);
            case LIST_OFFSETS:
                return listOffsetsFencer.onRequest(requestHeader, (ListOffsetsRequestData) request, context);
            case OFFSET_COMMIT:
                return offsetCommitFencer.onRequest(requestHeader, (OffsetCommitRequestData) request, context);
            case OFFSET_FOR_LEADER_EPOCH:
                return offsetForLeaderEpochFencer.onRequest(
                        requestHeader, (OffsetForLeaderEpochRequestData) request, context);
            case JOIN_GROUP:
                return groupCoordinationFencer.onJoinGroup(requestHeader, (JoinGroupRequestData) request, context);
            case SYNC_GROUP:
                return groupCoordinationFencer.onSyncGroup(requestHeader, (SyncGroupRequestData) request, context);
            case HEARTBEAT:
                return groupCoordinationFencer.onHeartbeat(requestHeader, (HeartbeatRequestData) request, context);
            case LEAVE_GROUP:
                return groupCoordinationFencer.onLeaveGroup(requestHeader, (LeaveGroupRequestData) request, context);
            case ADD_PARTITIONS_TO_TXN:
            case ADD_OFFSETS_TO_TXN:
            case END_TXN:
            case TXN_OFFSET_COMMIT:
                // The four transaction APIs share one handler that takes apiKey, because their
                // error reply is built through the shared error-response builders rather than a
                // type-specific one.
                return groupCoordinationFencer.onTransaction(apiKey, requestHeader, request, context);
            default:
                // Any other API a rule covers has no fencer and is forwarded unchanged.
                return context.forwardRequest(requestHeader, request);
        }
    }

    @Override
    public CompletionStage<ResponseFilterResult> onResponse(
            final ApiKeys apiKey, final short apiVersion, final ResponseHeaderData responseHeader,
            final ApiMessage response, final FilterContext context) {
        // Must stay in step with shouldHandleResponse: only the keys listed there can reach this
        // method.
        switch (apiKey) {
            case PRODUCE:
                return produceFencer.onResponse(responseHeader, (ProduceResponseData) response, context);
            case FETCH:
                return fetchFencer.onResponse(responseHeader, (FetchResponseData) response, context);
            case LIST_OFFSETS:
                return listOffsetsFencer.onResponse(responseHeader, (ListOffsetsResponseData) response, context);
            case OFFSET_COMMIT:
                return offsetCommitFencer.onResponse(
                        responseHeader, (OffsetCommitResponseData) response, context);
            case OFFSET_FOR_LEADER_EPOCH:
                return offsetForLeaderEpochFencer.onResponse(
                        responseHeader, (OffsetForLeaderEpochResponseData) response, context);
            default:
                // Reached only if the framework passes a key outside the five above; the response
                // goes on unchanged.
                return context.forwardResponse(responseHeader, response);
        }
    }
}
