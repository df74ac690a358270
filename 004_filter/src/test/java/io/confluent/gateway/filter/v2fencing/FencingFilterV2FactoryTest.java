/*
 * Checks FencingFilterV2 end to end, with the filter built through its factory from rule maps that
 * Jackson converts. Each test sends requests through request and responses through response with
 * the same correlation id, so anything the filter keeps from a request can be matched to its
 * response. Fenced topics are removed from forwarded requests and come back as errors added to the
 * broker's response. Group and transaction calls under a blocking rule are answered directly. The
 * shared TestFilterContext supplies topic names for ids and captures each Result.
 */
package io.confluent.gateway.filter.v2fencing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.gateway.filter.testutil.TestFilterContext;
import io.confluent.gateway.filter.v2fencing.config.FencingFilterV2Config;
import io.kroxylicious.kafka.common.Uuid;
import io.kroxylicious.kafka.common.message.AddOffsetsToTxnRequestData;
import io.kroxylicious.kafka.common.message.AddOffsetsToTxnResponseData;
import io.kroxylicious.kafka.common.message.AddPartitionsToTxnRequestData;
import io.kroxylicious.kafka.common.message.AddPartitionsToTxnResponseData;
import io.kroxylicious.kafka.common.message.EndTxnRequestData;
import io.kroxylicious.kafka.common.message.EndTxnResponseData;
import io.kroxylicious.kafka.common.message.FetchRequestData;
import io.kroxylicious.kafka.common.message.FetchResponseData;
import io.kroxylicious.kafka.common.message.HeartbeatRequestData;
import io.kroxylicious.kafka.common.message.HeartbeatResponseData;
import io.kroxylicious.kafka.common.message.JoinGroupRequestData;
import io.kroxylicious.kafka.common.message.JoinGroupResponseData;
import io.kroxylicious.kafka.common.message.LeaveGroupRequestData;
import io.kroxylicious.kafka.common.message.LeaveGroupResponseData;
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
import io.kroxylicious.kafka.common.message.SyncGroupResponseData;
import io.kroxylicious.kafka.common.message.TxnOffsetCommitRequestData;
import io.kroxylicious.kafka.common.message.TxnOffsetCommitResponseData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.filter.FilterFactoryContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FencingFilterV2FactoryTest {

    /**
     * Context with no overridden methods, passed to the factory's initialize and createFilter.
     */
    private static final FilterFactoryContext FACTORY_CONTEXT = new FilterFactoryContext() {
    };
    /**
     * Error code each fenced produce partition gets.
     */
    private static final short NOT_ENOUGH_REPLICAS = Errors.NOT_ENOUGH_REPLICAS.code();
    /**
     * Error code for fenced offset commits and for blocked group and transaction calls.
     */
    private static final short COORDINATOR_LOADING = Errors.COORDINATOR_LOAD_IN_PROGRESS.code();

    /**
     * One context per test, so topic ids a test registers are seen by every call it makes.
     */
    private final TestFilterContext context = new TestFilterContext();

    /** Builds the filter as the host does from the rule maps the gateway writes for {@code rules.fencing}. */
    @SafeVarargs
    private static FencingFilterV2 filter(Map<String, Object>... rules) {
        // The rule maps go under rules and are converted to the config in the order given; then
        // initialize and createFilter run as the host would call them.
        var factory = new FencingFilterV2Factory();
        var config = new ObjectMapper().convertValue(Map.of("rules", List.of(rules)), FencingFilterV2Config.class);
        return factory.createFilter(FACTORY_CONTEXT, factory.initialize(FACTORY_CONTEXT, config));
    }

    private TestFilterContext.Result request(FencingFilterV2 filter, ApiKeys apiKey, ApiMessage request) {
        // Fails with the API's name when the filter is not subscribed to that request at version
        // 0.
        assertTrue(filter.shouldHandleRequest(apiKey, (short) 0), apiKey.name);
        // Correlation id 7 here and in response ties each response to the request made before it.
        var header = new RequestHeaderData().setRequestApiKey(apiKey.id).setCorrelationId(7);
        // TestFilterContext completes forwards and short-circuits at once, so join does not wait
        // on a network.
        return (TestFilterContext.Result) filter.onRequest(apiKey, (short) 0, header, request, context)
                .toCompletableFuture().join();
    }

    private ApiMessage response(FencingFilterV2 filter, ApiKeys apiKey, ApiMessage response) {
        assertTrue(filter.shouldHandleResponse(apiKey, (short) 0), apiKey.name);
        var header = new ResponseHeaderData().setCorrelationId(7);
        return ((TestFilterContext.Result) filter.onResponse(apiKey, (short) 0, header, response, context)
                .toCompletableFuture().join()).message();
    }

    /**
     * Each topic gets partitions 0 and 1, so a fenced topic yields two error codes; no records are
     * set.
     */
    private static ProduceRequestData produce(short acks, String... topics) {
        var request = new ProduceRequestData().setAcks(acks);
        for (String topic : topics) {
            request.topicData().add(new ProduceRequestData.TopicProduceData().setName(topic).setPartitionData(List.of(
                    new ProduceRequestData.PartitionProduceData().setIndex(0),
                    new ProduceRequestData.PartitionProduceData().setIndex(1))));
        }
        return request;
    }

    /** Each topic of a produce response with the error codes of its partitions. */
    private static Map<String, List<Short>> produceErrors(ApiMessage response) {
        // A topic sent by id has an empty name and is keyed by its id string instead; for example,
        // a fenced unknown id maps to [NOT_ENOUGH_REPLICAS].
        var errors = new LinkedHashMap<String, List<Short>>();
        ((ProduceResponseData) response).responses().forEach(topic -> errors.put(
                topic.name().isEmpty() ? topic.topicId().toString() : topic.name(),
                topic.partitionResponses().stream().map(ProduceResponseData.PartitionProduceResponse::errorCode).toList()));
        return errors;
    }

    @Test
    void produceStripsFencedTopicAndMergesItsErrorIntoTheBrokerResponse() {
        var filter = filter(Map.of("trafficType", "PRODUCE", "topics", List.of("audit"), "blocked", true));
        // With acks -1 and topics audit and orders, only orders reaches the broker.
        var forwarded = request(filter, ApiKeys.PRODUCE, produce((short) -1, "audit", "orders"));
        assertTrue(forwarded.forwarded());
        assertEquals(List.of("orders"),
                ((ProduceRequestData) forwarded.message()).topicData().stream().map(ProduceRequestData.TopicProduceData::name).toList());

        // The broker answers for orders partition 0 only; the filter adds audit with one error for
        // each partition it held back, 0 and 1.
        var broker = new ProduceResponseData();
        broker.responses().add(new ProduceResponseData.TopicProduceResponse().setName("orders").setPartitionResponses(
                List.of(new ProduceResponseData.PartitionProduceResponse().setIndex(0))));
        assertEquals(Map.of("orders", List.of((short) 0), "audit", List.of(NOT_ENOUGH_REPLICAS, NOT_ENOUGH_REPLICAS)),
                produceErrors(response(filter, ApiKeys.PRODUCE, broker)));
        // The stash is used once: a later response with the same correlation id passes unchanged.
        assertEquals(Map.of(), produceErrors(response(filter, ApiKeys.PRODUCE, new ProduceResponseData())));
    }

    @Test
    void produceWithEveryTopicFencedIsAnsweredAloneOrDroppedForAcksZero() {
        var filter = filter(Map.of("trafficType", "PRODUCE", "topicPatterns", List.of("audit-.*"), "blocked", true));
        // With acks 1 and both topics matching audit-.*, nothing is forwarded and the reply marks
        // every partition as fenced.
        var answered = request(filter, ApiKeys.PRODUCE, produce((short) 1, "audit-eu", "audit-us"));
        assertFalse(answered.forwarded());
        assertEquals(Map.of("audit-eu", List.of(NOT_ENOUGH_REPLICAS, NOT_ENOUGH_REPLICAS),
                "audit-us", List.of(NOT_ENOUGH_REPLICAS, NOT_ENOUGH_REPLICAS)), produceErrors(answered.message()));

        // With acks 0 a client expects no reply, so the request is dropped and carries no message.
        var dropped = request(filter, ApiKeys.PRODUCE, produce((short) 0, "audit-eu"));
        assertTrue(dropped.dropped());
        assertNull(dropped.message());
    }

    @Test
    void consumeApisAreFencedPerTopicAndPattern() {
        var filter = filter(Map.of("trafficType", "CONSUME", "topics", List.of("audit"),
                "topicPatterns", List.of("secret-.*"), "blocked", true));
        // x-secret-1 contains secret- but is not fenced, which shows the pattern has to match the
        // whole name.
        List<String> topics = List.of("audit", "orders", "secret-1", "x-secret-1");

        var fetch = new FetchRequestData();
        topics.forEach(t -> fetch.topics().add(new FetchRequestData.FetchTopic().setTopic(t)
                .setPartitions(List.of(new FetchRequestData.FetchPartition().setPartition(2)))));
        // The forwarded fetch keeps orders and x-secret-1, while audit and secret-1 are removed.
        var fetched = (FetchRequestData) request(filter, ApiKeys.FETCH, fetch).message();
        assertEquals(List.of("orders", "x-secret-1"), fetched.topics().stream().map(FetchRequestData.FetchTopic::topic).toList());
        // An empty broker response gains the removed topics, in request order.
        var fetchResponse = (FetchResponseData) response(filter, ApiKeys.FETCH, new FetchResponseData());
        assertEquals(List.of("audit", "secret-1"), fetchResponse.responses().stream().map(FetchResponseData.FetchableTopicResponse::topic).toList());
        // A fenced fetch partition carries the requested index 2, no error and no records, so the
        // consumer receives nothing to read.
        var empty = fetchResponse.responses().get(0).partitions().get(0);
        assertEquals(2, empty.partitionIndex());
        assertEquals(0, empty.errorCode());
        assertEquals(0, empty.records().sizeInBytes());

        var listOffsets = new ListOffsetsRequestData();
        topics.forEach(t -> listOffsets.topics().add(new ListOffsetsRequestData.ListOffsetsTopic().setName(t)
                .setPartitions(List.of(new ListOffsetsRequestData.ListOffsetsPartition().setPartitionIndex(2)))));
        // ListOffsets is split the same way, and its fenced partitions get OFFSET_NOT_AVAILABLE.
        var listed = (ListOffsetsRequestData) request(filter, ApiKeys.LIST_OFFSETS, listOffsets).message();
        assertEquals(List.of("orders", "x-secret-1"), listed.topics().stream().map(ListOffsetsRequestData.ListOffsetsTopic::name).toList());
        var listResponse = (ListOffsetsResponseData) response(filter, ApiKeys.LIST_OFFSETS, new ListOffsetsResponseData());
        assertEquals(Map.of("audit", Errors.OFFSET_NOT_AVAILABLE.code(), "secret-1", Errors.OFFSET_NOT_AVAILABLE.code()),
                listResponse.topics().stream().collect(Collectors.toMap(
                        ListOffsetsResponseData.ListOffsetsTopicResponse::name, t -> t.partitions().get(0).errorCode())));

        var commit = new OffsetCommitRequestData().setGroupId("g");
        topics.forEach(t -> commit.topics().add(new OffsetCommitRequestData.OffsetCommitRequestTopic().setName(t)
                .setPartitions(List.of(new OffsetCommitRequestData.OffsetCommitRequestPartition().setPartitionIndex(2)))));
        // Offset commits for fenced topics come back with COORDINATOR_LOAD_IN_PROGRESS.
        var committed = (OffsetCommitRequestData) request(filter, ApiKeys.OFFSET_COMMIT, commit).message();
        assertEquals(List.of("orders", "x-secret-1"), committed.topics().stream().map(OffsetCommitRequestData.OffsetCommitRequestTopic::name).toList());
        var commitResponse = (OffsetCommitResponseData) response(filter, ApiKeys.OFFSET_COMMIT, new OffsetCommitResponseData());
        assertEquals(Map.of("audit", COORDINATOR_LOADING, "secret-1", COORDINATOR_LOADING),
                commitResponse.topics().stream().collect(Collectors.toMap(
                        OffsetCommitResponseData.OffsetCommitResponseTopic::name, t -> t.partitions().get(0).errorCode())));

        var epochs = new OffsetForLeaderEpochRequestData();
        topics.forEach(t -> epochs.topics().add(new OffsetForLeaderEpochRequestData.OffsetForLeaderTopic().setTopic(t)
                .setPartitions(List.of(new OffsetForLeaderEpochRequestData.OffsetForLeaderPartition().setPartition(2)))));
        // OffsetForLeaderEpoch answers fenced partitions with NOT_LEADER_OR_FOLLOWER.
        var asked = (OffsetForLeaderEpochRequestData) request(filter, ApiKeys.OFFSET_FOR_LEADER_EPOCH, epochs).message();
        assertEquals(List.of("orders", "x-secret-1"), asked.topics().stream().map(OffsetForLeaderEpochRequestData.OffsetForLeaderTopic::topic).toList());
        var epochResponse = (OffsetForLeaderEpochResponseData) response(filter, ApiKeys.OFFSET_FOR_LEADER_EPOCH, new OffsetForLeaderEpochResponseData());
        assertEquals(Map.of("audit", Errors.NOT_LEADER_OR_FOLLOWER.code(), "secret-1", Errors.NOT_LEADER_OR_FOLLOWER.code()),
                epochResponse.topics().stream().collect(Collectors.toMap(
                        OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResult::topic, t -> t.partitions().get(0).errorCode())));
    }

    @Test
    void groupApisAreFencedOnlyByARuleWithoutTopics() {
        var topicRule = filter(Map.of("trafficType", "CONSUME", "topics", List.of("audit"), "blocked", true));
        // A CONSUME rule that names topics leaves group calls forwarded.
        assertTrue(request(topicRule, ApiKeys.JOIN_GROUP, new JoinGroupRequestData()).forwarded());

        // A CONSUME rule with no topics blocks JoinGroup, SyncGroup, Heartbeat and LeaveGroup by
        // answering each request directly.
        var filter = filter(Map.of("trafficType", "CONSUME", "blocked", true));
        assertEquals(COORDINATOR_LOADING,
                ((JoinGroupResponseData) request(filter, ApiKeys.JOIN_GROUP, new JoinGroupRequestData()).message()).errorCode());
        assertEquals(COORDINATOR_LOADING,
                ((SyncGroupResponseData) request(filter, ApiKeys.SYNC_GROUP, new SyncGroupRequestData()).message()).errorCode());
        assertEquals(COORDINATOR_LOADING,
                ((HeartbeatResponseData) request(filter, ApiKeys.HEARTBEAT, new HeartbeatRequestData()).message()).errorCode());
        assertEquals(COORDINATOR_LOADING,
                ((LeaveGroupResponseData) request(filter, ApiKeys.LEAVE_GROUP, new LeaveGroupRequestData()).message()).errorCode());
        // Such a rule does not subscribe to the JoinGroup response, and a CONSUME-only rule does
        // not subscribe to produce requests.
        assertFalse(filter.shouldHandleResponse(ApiKeys.JOIN_GROUP, (short) 0));
        assertFalse(filter.shouldHandleRequest(ApiKeys.PRODUCE, (short) 0));
    }

    @Test
    void topicsSentByIdAreResolvedAndUnresolvedOnesAreFenced() {
        // Three ids: one fenced by name, one allowed, and one the context cannot resolve.
        Uuid audit = Uuid.randomUuid();
        Uuid orders = Uuid.randomUuid();
        Uuid unknown = Uuid.randomUuid();
        context.topicNames.put(audit, "audit");
        context.topicNames.put(orders, "orders");
        var filter = filter(Map.of("trafficType", "PRODUCE", "topics", List.of("audit"), "blocked", true));

        var request = new ProduceRequestData().setAcks((short) -1);
        for (Uuid id : List.of(audit, orders, unknown)) {
            request.topicData().add(new ProduceRequestData.TopicProduceData().setTopicId(id).setPartitionData(
                    List.of(new ProduceRequestData.PartitionProduceData().setIndex(0))));
        }
        // Only orders is forwarded; the unresolved id is fenced along with audit.
        var forwarded = (ProduceRequestData) request(filter, ApiKeys.PRODUCE, request).message();
        assertEquals(List.of(orders), forwarded.topicData().stream().map(ProduceRequestData.TopicProduceData::topicId).toList());
        // Errors for topics sent by id are keyed by id string, because their names are empty.
        assertEquals(Map.of(audit.toString(), List.of(NOT_ENOUGH_REPLICAS), unknown.toString(), List.of(NOT_ENOUGH_REPLICAS)),
                produceErrors(response(filter, ApiKeys.PRODUCE, new ProduceResponseData())));
    }

    @Test
    void transactionRuleFencesTheTransactionApis() {
        // A TRANSACTION rule takes neither produce nor InitProducerId requests, and it answers
        // EndTxn itself, so it has no EndTxn response hook.
        var filter = filter(Map.of("trafficType", "TRANSACTION", "blocked", true));
        assertFalse(filter.shouldHandleRequest(ApiKeys.PRODUCE, (short) 0));
        assertFalse(filter.shouldHandleRequest(ApiKeys.INIT_PRODUCER_ID, (short) 0));
        assertFalse(filter.shouldHandleResponse(ApiKeys.END_TXN, (short) 0));

        // EndTxn and AddOffsetsToTxn are answered with COORDINATOR_LOAD_IN_PROGRESS.
        assertEquals(COORDINATOR_LOADING,
                ((EndTxnResponseData) request(filter, ApiKeys.END_TXN, new EndTxnRequestData()).message()).errorCode());
        assertEquals(COORDINATOR_LOADING, ((AddOffsetsToTxnResponseData) request(filter, ApiKeys.ADD_OFFSETS_TO_TXN,
                new AddOffsetsToTxnRequestData()).message()).errorCode());
        // A client's request (v0-3) carries the error on each partition; the top-level code is read from v4 on.
        var addPartitions = new AddPartitionsToTxnRequestData();
        addPartitions.v3AndBelowTopics().add(new AddPartitionsToTxnRequestData.AddPartitionsToTxnTopic()
                .setName("t").setPartitions(List.of(0, 1)));
        // Partitions 0 and 1 of t both carry the error, as does the top-level code.
        var added = (AddPartitionsToTxnResponseData) request(filter, ApiKeys.ADD_PARTITIONS_TO_TXN, addPartitions).message();
        assertEquals(COORDINATOR_LOADING, added.errorCode());
        assertEquals(List.of(COORDINATOR_LOADING, COORDINATOR_LOADING), added.resultsByTopicV3AndBelow().find("t")
                .resultsByPartition().stream().map(AddPartitionsToTxnResponseData.AddPartitionsToTxnPartitionResult::partitionErrorCode).toList());
        var commit = new TxnOffsetCommitRequestData();
        commit.topics().add(new TxnOffsetCommitRequestData.TxnOffsetCommitRequestTopic().setName("orders")
                .setPartitions(List.of(new TxnOffsetCommitRequestData.TxnOffsetCommitRequestPartition().setPartitionIndex(4))));
        // TxnOffsetCommit answers partition 4 of orders with the same code.
        var committed = (TxnOffsetCommitResponseData) request(filter, ApiKeys.TXN_OFFSET_COMMIT, commit).message();
        assertEquals(COORDINATOR_LOADING, committed.topics().get(0).partitions().get(0).errorCode());

        // An earlier rule that allows transactions wins over a later blocking one.
        var allowed = filter(Map.of("trafficType", "TRANSACTION", "blocked", false),
                Map.of("trafficType", "TRANSACTION", "blocked", true));
        assertTrue(request(allowed, ApiKeys.END_TXN, new EndTxnRequestData()).forwarded());
    }
}
