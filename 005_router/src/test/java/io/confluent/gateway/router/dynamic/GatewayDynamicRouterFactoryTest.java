/*
 * Tests the dynamic router plugin end to end. The proxy's config parser finds the factory by type
 * name, a JSON config is parsed and initialized, and each request goes through onRequest against a
 * fake context. The fake context encodes every request at its header's version and records it with
 * the route implied by the node id. It answers through a replaceable function that each test sets,
 * and sometimes swaps mid-test. Router state persists across calls on one router, so several tests
 * send Metadata first to teach it which nodes and topics belong to which route, then count
 * recorded sends to show what was forwarded and what was answered locally.
 */
package io.confluent.gateway.router.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.gateway.router.dynamic.config.DynamicRouterConfig;
import io.kroxylicious.kafka.common.message.*;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.kafka.common.protocol.MessageUtil;
import io.kroxylicious.proxy.config.ConfigParser;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;
import io.kroxylicious.proxy.router.Router;
import io.kroxylicious.proxy.router.RouterContext;
import io.kroxylicious.proxy.router.RouterFactory;
import io.kroxylicious.proxy.router.RouterFactoryContext;
import io.kroxylicious.proxy.router.RouterResponse;
import io.kroxylicious.proxy.topology.VirtualNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

/** The dynamic router as the proxy finds it by type name, driven through onRequest. */
class GatewayDynamicRouterFactoryTest {

    /**
     * pluginInstance is handed the raw RouterFactory class, so assigning to the typed field is an
     * unchecked conversion; the lookup is by name, as the proxy does from its own configuration.
     */
    @SuppressWarnings("unchecked")
    private static final RouterFactory<DynamicRouterConfig, DynamicRouterInit> FACTORY =
            new ConfigParser().pluginInstance(RouterFactory.class, "GatewayDynamicRouterFactory");
    /**
     * Declares exactly two routes, east and west; initialize rejects a config naming any other
     * route, as initializeChecksRouteNamesOfTheConfig checks.
     */
    private static final RouterFactoryContext CONTEXT = new RouterFactoryContext("r", "vc", Set.of("east", "west"));
    /**
     * Group coordination is pinned to east, producer ids and telemetry to west, and west's
     * producer ids are shifted by 1000 (5 becomes 1005). Topic pay and names matching w\..* (after
     * text-block and JSON unescaping), such as w.x, belong to west; all other topics, such as
     * orders, fall to east. Routes idle past 60 seconds get keep-alive pings.
     */
    private static final String CONFIG = """
            {"coordination": {"group": "east", "producerId": "west", "telemetry": "west", "producerIdOffset": 1000},
             "conditions": [{"topics": ["pay"], "topicPatterns": ["w\\\\..*"], "routeName": "west"}],
             "defaultRouteName": "east", "keepAlive": {"idleThresholdSec": 60}}""";

    /**
     * Carries a body from respondWith, an error from respondWithError, or neither from
     * respondWithoutReply; record equality lets a test compare against new Reply(null, null).
     */
    record Reply(ApiMessage body, Errors error) implements RouterResponse {
    }

    /**
     * The route is inferred from the target node id in sendRequest, not told by the router.
     */
    record Sent(String route, ApiMessage request, RequestHeaderData header) {
    }

    /** Route east has nodes 10-19, west 20-29; each request is written as the host would write it. */
    static final class Ctx implements RouterContext {
        /**
         * Every forwarded request in send order, so tests assert both counts and positions.
         */
        final List<Sent> sent = new ArrayList<>();
        /**
         * Not final so a test can change the fake brokers' answers between calls on the same
         * router.
         */
        BiFunction<String, ApiMessage, ApiMessage> answer;
        /**
         * Null means the connection has no virtual node; tests set it before node-bound requests
         * such as Fetch, Produce and Heartbeat.
         */
        VirtualNode bound;

        Ctx(BiFunction<String, ApiMessage, ApiMessage> answer) {
            this.answer = answer;
        }

        public String sessionId() { return "s"; }
        public Optional<VirtualNode> virtualNode() { return Optional.ofNullable(bound); }
        /**
         * East's representative node is 10 and any other route's is 20, matching the id ranges
         * that sendRequest maps back to routes.
         */
        public VirtualNode anyNode(String route) { return new VirtualNode(route.equals("east") ? 10 : 20); }
        public VirtualNode nodeForId(int nodeId) { return new VirtualNode(nodeId); }
        public CompletionStage<ApiMessage> sendRequest(VirtualNode node, RequestHeaderData header, ApiMessage request) {
            // Serializes the request at the header's version and discards the bytes, so a router
            // that leaves set a field the version cannot carry fails here as it would on the wire;
            // oldestAdvertisedVersionsAreServed relies on this.
            MessageUtil.toByteBufferAccessor(request, header.requestApiVersion());
            // Ids below 20 count as east and the rest as west, so node 11 is east and node 20 is
            // west.
            String route = node.nodeId() < 20 ? "east" : "west";
            sent.add(new Sent(route, request, header));
            // Already completed, so the join in call returns without waiting.
            return CompletableFuture.completedFuture(answer.apply(route, request));
        }
        public RouterResponse respondWith(ApiMessage response) { return new Reply(response, null); }
        /**
         * Keeps only the error code; the header, request and message are dropped.
         */
        public RouterResponse respondWithError(RequestHeaderData h, ApiMessage r, Errors e, String m) { return new Reply(null, e); }
        public RouterResponse respondWithoutReply() { return new Reply(null, null); }
    }

    static DynamicRouterInit init(String json) throws Exception {
        // Jackson maps the JSON onto the config class, and initialize then validates it against
        // CONTEXT's route names.
        return FACTORY.initialize(CONTEXT, new ObjectMapper().readValue(json, DynamicRouterConfig.class));
    }

    /**
     * The header carries only the API key and version. The cast holds because every response the
     * fake context builds is a Reply.
     */
    static Reply call(Router router, Ctx ctx, ApiKeys key, int version, ApiMessage request) {
        RequestHeaderData header = new RequestHeaderData().setRequestApiKey(key.id).setRequestApiVersion((short) version);
        return (Reply) router.onRequest(key, (short) version, header, request, ctx).toCompletableFuture().join();
    }

    /** east reports brokers 10, 11 and topics orders, pay; west reports broker 20 and the same topics. */
    static MetadataResponseData metadata(String route) {
        // first doubles as controller id and as each topic's authorized operations, so a merged
        // topic row shows which route it was taken from: 10 for east, 20 for west.
        int first = route.equals("east") ? 10 : 20;
        MetadataResponseData r = new MetadataResponseData().setClusterId(route).setControllerId(first);
        for (int id : first == 10 ? new int[]{ 10, 11 } : new int[]{ 20 }) {
            r.brokers().add(new MetadataResponseData.MetadataResponseBroker().setNodeId(id).setHost(route).setPort(9092));
        }
        r.topics().add(new MetadataResponseData.MetadataResponseTopic().setName("orders").setTopicAuthorizedOperations(first));
        r.topics().add(new MetadataResponseData.MetadataResponseTopic().setName("pay").setTopicAuthorizedOperations(first));
        return r;
    }

    @Test
    void metadataIsTheUnionOfOwnedTopicsAndIndexesNodes() throws Exception {
        // Both routes answer with their own metadata, whatever the request.
        Ctx ctx = new Ctx((route, req) -> metadata(route));
        Router router = FACTORY.createRouter(CONTEXT, init(CONFIG));
        MetadataResponseData merged = (MetadataResponseData) call(router, ctx, ApiKeys.METADATA, 9,
                new MetadataRequestData().setAllowAutoTopicCreation(true)).body();
        // One Metadata request per route, each with auto-creation turned off even though the
        // client asked for it.
        assertEquals(2, ctx.sent.size());
        ctx.sent.forEach(s -> assertFalse(((MetadataRequestData) s.request()).allowAutoTopicCreation()));
        // The cluster id comes from east, the default route.
        assertEquals("east", merged.clusterId());
        // Brokers 10 and 11 from east plus 20 from west; none are dropped.
        assertEquals(3, merged.brokers().size());
        // Each topic appears once, taken from the route that owns it: orders from east (10), pay
        // from west (20).
        assertEquals(2, merged.topics().size());
        assertEquals(10, merged.topics().find("orders").topicAuthorizedOperations());
        assertEquals(20, merged.topics().find("pay").topicAuthorizedOperations());
        // node 20 is now known as west's, so west's topic may be fetched through it
        ctx.bound = new VirtualNode(20);
        ctx.answer = (route, req) -> new FetchResponseData();
        call(router, ctx, ApiKeys.FETCH, 12, fetch("pay"));
        // Index 2 is the first request after the two Metadata fan-outs.
        assertEquals("west", ctx.sent.get(2).route());
    }

    static FetchRequestData fetch(String... topics) {
        FetchRequestData r = new FetchRequestData();
        for (String t : topics) {
            r.topics().add(new FetchRequestData.FetchTopic().setTopic(t).setPartitions(List.of(new FetchRequestData.FetchPartition())));
        }
        return r;
    }

    static ProduceRequestData produce(int acks, String... topics) {
        ProduceRequestData r = new ProduceRequestData().setAcks((short) acks);
        for (String t : topics) {
            r.topicData().add(new ProduceRequestData.TopicProduceData().setName(t)
                    .setPartitionData(List.of(new ProduceRequestData.PartitionProduceData())));
        }
        return r;
    }

    @Test
    void produceAndFetchRejectTopicsOwnedByAnotherRoute() throws Exception {
        Ctx ctx = new Ctx((route, req) -> metadata(route));
        Router router = FACTORY.createRouter(CONTEXT, init(CONFIG));
        // Teaches the router node ownership before node-bound requests are tried.
        call(router, ctx, ApiKeys.METADATA, 9, new MetadataRequestData());
        // Clearing the log means the indexes below count only produce and fetch sends.
        ctx.sent.clear();
        ctx.answer = (route, req) -> req instanceof ProduceRequestData ? new ProduceResponseData() : new FetchResponseData();
        // Node 11 is an east broker, so only east-owned topics may pass through it.
        ctx.bound = new VirtualNode(11);
        // Of orders and pay, only orders is forwarded. The fake answer is an empty response, so
        // the single row read below is the one the router built itself for pay.
        ProduceResponseData produced = (ProduceResponseData) call(router, ctx, ApiKeys.PRODUCE, 9, produce(-1, "orders", "pay")).body();
        assertEquals(List.of("orders"), names(ctx.sent.get(0)));
        ProduceResponseData.TopicProduceResponse row = produced.responses().iterator().next();
        assertEquals("pay", row.name());
        assertEquals(Errors.NOT_LEADER_OR_FOLLOWER.code(), row.partitionResponses().get(0).errorCode());
        // acks=0: the owned rest is sent, no reply either way
        assertEquals(new Reply(null, null), call(router, ctx, ApiKeys.PRODUCE, 9, produce(0, "orders", "pay")));
        assertEquals(List.of("orders"), names(ctx.sent.get(1)));
        // Nothing in this batch is owned by east, and the count check below shows it was not
        // forwarded.
        assertEquals(new Reply(null, null), call(router, ctx, ApiKeys.PRODUCE, 9, produce(0, "pay")));
        // w.x matches west's pattern but the connection is bound to east's node 11.
        FetchResponseData fetched = (FetchResponseData) call(router, ctx, ApiKeys.FETCH, 12, fetch("w.x")).body();
        // Still two: the all-pay acks=0 produce and this fetch never reached a route.
        assertEquals(2, ctx.sent.size());
        assertEquals(Errors.NOT_LEADER_OR_FOLLOWER.code(), fetched.responses().get(0).partitions().get(0).errorCode());
    }

    static List<String> names(Sent sent) {
        return ((ProduceRequestData) sent.request()).topicData().stream().map(ProduceRequestData.TopicProduceData::name).toList();
    }

    static ApiVersionsResponseData versions(int metadataMin, int metadataMax, ApiKeys... more) {
        ApiVersionsResponseData r = new ApiVersionsResponseData();
        r.apiKeys().add(new ApiVersionsResponseData.ApiVersion().setApiKey(ApiKeys.METADATA.id)
                .setMinVersion((short) metadataMin).setMaxVersion((short) metadataMax));
        for (ApiKeys k : more) {
            r.apiKeys().add(new ApiVersionsResponseData.ApiVersion().setApiKey(k.id).setMinVersion(k.oldestVersion()).setMaxVersion(k.latestVersion()));
        }
        return r;
    }

    @Test
    void apiVersionsAreIntersectedAndOthersAnsweredUnsupported() throws Exception {
        // East offers Metadata 0-12, Heartbeat and DescribeConfigs; west offers Metadata 1-13 and
        // DescribeConfigs only.
        Ctx ctx = new Ctx((route, req) -> route.equals("east")
                ? versions(0, 12, ApiKeys.HEARTBEAT, ApiKeys.DESCRIBE_CONFIGS)
                : versions(1, 13, ApiKeys.DESCRIBE_CONFIGS));
        Router router = FACTORY.createRouter(CONTEXT, init(CONFIG));
        ApiVersionsResponseData merged = (ApiVersionsResponseData) call(router, ctx, ApiKeys.API_VERSIONS, 3,
                new ApiVersionsRequestData()).body();
        // Only Metadata survives: Heartbeat is missing from west, and DescribeConfigs is dropped
        // even though both routes list it.
        assertEquals(1, merged.apiKeys().size());
        // Min is the higher of the two minimums (max(0, 1) = 1), and the max is 9 rather than the
        // common 12.
        assertEquals(1, merged.apiKeys().find(ApiKeys.METADATA.id).minVersion());
        assertEquals(9, merged.apiKeys().find(ApiKeys.METADATA.id).maxVersion());
        // Version 10 lies above the advertised 9 and is refused.
        assertEquals(Errors.UNSUPPORTED_VERSION, call(router, ctx, ApiKeys.METADATA, 10, new MetadataRequestData()).error());
        assertEquals(Errors.UNSUPPORTED_VERSION, call(router, ctx, ApiKeys.DESCRIBE_CONFIGS, 4, new DescribeConfigsRequestData()).error());
        // Only the ApiVersions fan-out reached the routes; both refusals were answered locally.
        assertEquals(2, ctx.sent.size());
    }

    @Test
    void coordinationProducerIdAndTelemetryArePinned() throws Exception {
        // The fake west hands out producer id 5.
        Ctx ctx = new Ctx((route, req) -> req instanceof InitProducerIdRequestData
                ? new InitProducerIdResponseData().setProducerId(5) : new FindCoordinatorResponseData());
        Router router = FACTORY.createRouter(CONTEXT, init(CONFIG));
        call(router, ctx, ApiKeys.FIND_COORDINATOR, 3, new FindCoordinatorRequestData().setKey("g"));
        InitProducerIdResponseData pid = (InitProducerIdResponseData) call(router, ctx, ApiKeys.INIT_PRODUCER_ID, 4,
                new InitProducerIdRequestData()).body();
        call(router, ctx, ApiKeys.GET_TELEMETRY_SUBSCRIPTIONS, 0, new GetTelemetrySubscriptionsRequestData());
        // FindCoordinator goes to the group route east; InitProducerId and telemetry go to west.
        assertEquals(List.of("east", "west", "west"), ctx.sent.stream().map(Sent::route).toList());
        // 5 from west plus producerIdOffset 1000 gives 1005.
        assertEquals(1005, pid.producerId());
        // A transactional id is refused.
        assertEquals(Errors.INVALID_REQUEST, call(router, ctx, ApiKeys.INIT_PRODUCER_ID, 4,
                new InitProducerIdRequestData().setTransactionalId("tx")).error());
        // So is a FindCoordinator keyType of 1 instead of the default 0.
        assertEquals(Errors.INVALID_REQUEST, call(router, ctx, ApiKeys.FIND_COORDINATOR, 3,
                new FindCoordinatorRequestData().setKeyType((byte) 1)).error());
        // Neither refused request was forwarded.
        assertEquals(3, ctx.sent.size());
    }

    @Test
    void createAndDeleteTopicsAreSplitAcrossRoutes() throws Exception {
        // The fake brokers echo back one result per topic they were sent, so the merged sizes show
        // that every split part returned.
        Ctx ctx = new Ctx((route, req) -> {
            if (req instanceof CreateTopicsRequestData create) {
                CreateTopicsResponseData r = new CreateTopicsResponseData();
                create.topics().forEach(t -> r.topics().add(new CreateTopicsResponseData.CreatableTopicResult().setName(t.name())));
                return r;
            }
            DeleteTopicsResponseData r = new DeleteTopicsResponseData();
            ((DeleteTopicsRequestData) req).topicNames().forEach(t -> r.responses().add(new DeleteTopicsResponseData.DeletableTopicResult().setName(t)));
            return r;
        });
        // No Metadata call precedes this, so ownership here comes from the config conditions
        // alone.
        Router router = FACTORY.createRouter(CONTEXT, init(CONFIG));
        CreateTopicsRequestData create = new CreateTopicsRequestData();
        create.topics().add(new CreateTopicsRequestData.CreatableTopic().setName("orders"));
        create.topics().add(new CreateTopicsRequestData.CreatableTopic().setName("pay"));
        CreateTopicsResponseData created = (CreateTopicsResponseData) call(router, ctx, ApiKeys.CREATE_TOPICS, 5, create).body();
        assertEquals(2, created.topics().size());
        DeleteTopicsResponseData deleted = (DeleteTopicsResponseData) call(router, ctx, ApiKeys.DELETE_TOPICS, 4,
                new DeleteTopicsRequestData().setTopicNames(List.of("orders", "w.x"))).body();
        assertEquals(2, deleted.responses().size());
        // Each batch is split by owner and sent to east first, then west: pay and w.x go to west
        // through the topic list and the pattern respectively.
        assertEquals(List.of("east:[orders]", "west:[pay]", "east:[orders]", "west:[w.x]"), ctx.sent.stream()
                .map(s -> s.route() + ":" + (s.request() instanceof CreateTopicsRequestData c
                        ? c.topics().stream().map(CreateTopicsRequestData.CreatableTopic::name).toList()
                        : ((DeleteTopicsRequestData) s.request()).topicNames()))
                .toList());
    }

    @Test
    void saslHandshakeAndAuthenticateAreAggregated() throws Exception {
        // East offers PLAIN and SCRAM-SHA-256; west offers those plus OAUTHBEARER. East grants an
        // hour of session lifetime, west ten minutes.
        Ctx ctx = new Ctx((route, req) -> req instanceof SaslHandshakeRequestData
                ? new SaslHandshakeResponseData().setMechanisms(route.equals("east")
                        ? List.of("PLAIN", "SCRAM-SHA-256") : List.of("OAUTHBEARER", "SCRAM-SHA-256", "PLAIN"))
                : new SaslAuthenticateResponseData().setAuthBytes(new byte[0])
                        .setSessionLifetimeMs(route.equals("east") ? 3_600_000 : 600_000));
        Router router = FACTORY.createRouter(CONTEXT, init(CONFIG));
        SaslHandshakeResponseData handshake = (SaslHandshakeResponseData) call(router, ctx, ApiKeys.SASL_HANDSHAKE, 1,
                new SaslHandshakeRequestData().setMechanism("PLAIN")).body();
        // Only mechanisms that both routes offer are kept; OAUTHBEARER is dropped.
        assertEquals(Set.of("PLAIN", "SCRAM-SHA-256"), Set.copyOf(handshake.mechanisms()));
        SaslAuthenticateRequestData auth = new SaslAuthenticateRequestData().setAuthBytes(new byte[0]);
        // The shorter lifetime wins: min(3,600,000, 600,000) = 600,000 ms.
        assertEquals(600_000, ((SaslAuthenticateResponseData) call(router, ctx, ApiKeys.SASL_AUTHENTICATE, 2, auth).body()).sessionLifetimeMs());
        ctx.answer = (route, req) -> new SaslAuthenticateResponseData().setAuthBytes(new byte[0])
                .setErrorCode(route.equals("west") ? Errors.SASL_AUTHENTICATION_FAILED.code() : 0);
        // A failure from one route fails the merged authentication even though east succeeded.
        assertEquals(Errors.SASL_AUTHENTICATION_FAILED.code(),
                ((SaslAuthenticateResponseData) call(router, ctx, ApiKeys.SASL_AUTHENTICATE, 2, auth).body()).errorCode());
    }

    @Test
    void idleSecondaryRoutesGetKeepAlivePings() throws Exception {
        // Held in an array so the lambda clock can be moved forward; the values are nanoseconds.
        long[] now = { 0 };
        DynamicRouterInit init = init(CONFIG);
        // Built directly rather than through the factory so the test can inject the clock.
        Router router = new GatewayDynamicRouter(init.state(), init.registry(), () -> now[0]);
        Ctx ctx = new Ctx((route, req) -> req instanceof MetadataRequestData ? metadata(route) : new HeartbeatResponseData());
        // Two sends, one per route, at time 0.
        call(router, ctx, ApiKeys.METADATA, 9, new MetadataRequestData());
        ctx.bound = new VirtualNode(10);
        HeartbeatRequestData heartbeat = new HeartbeatRequestData().setGroupId("g");
        // Bound to node 10, so the heartbeat goes to east (three sends so far).
        call(router, ctx, ApiKeys.HEARTBEAT, 3, heartbeat);
        // 61 seconds, past the 60-second idle threshold.
        now[0] = 61_000_000_000L;
        // East gets the heartbeat and idle west gets a ping, making five sends.
        call(router, ctx, ApiKeys.HEARTBEAT, 3, heartbeat);
        // West was just pinged, so only the heartbeat goes out: six sends.
        call(router, ctx, ApiKeys.HEARTBEAT, 3, heartbeat);
        List<Sent> pings = ctx.sent.stream().filter(s -> "gateway-keepalive".equals(s.header().clientId())).toList();
        assertEquals(1, pings.size());
        assertEquals("west", pings.get(0).route());
        // The ping is a Metadata request with an empty topic list.
        assertEquals(List.of(), ((MetadataRequestData) pings.get(0).request()).topics());
        assertEquals(6, ctx.sent.size());
    }

    @Test
    void initializeChecksRouteNamesOfTheConfig() {
        // Only the route name changes from the valid config, so the failure is caused by the
        // unknown route.
        PluginConfigurationException unknown = assertThrows(PluginConfigurationException.class,
                () -> init(CONFIG.replace("\"routeName\": \"west\"", "\"routeName\": \"north\"")));
        assertTrue(unknown.getMessage().contains("'north'"), unknown.getMessage());
        assertThrows(PluginConfigurationException.class, () -> init(CONFIG.replace("\"group\": \"east\"", "\"group\": \"south\"")));
        // A missing config is refused with the same exception type.
        assertThrows(PluginConfigurationException.class, () -> FACTORY.initialize(CONTEXT, null));
    }

    @Test
    void oldestAdvertisedVersionsAreServed() throws Exception {
        Ctx ctx = new Ctx((route, req) -> req instanceof MetadataRequestData ? metadata(route) : new OffsetForLeaderEpochResponseData());
        Router router = FACTORY.createRouter(CONTEXT, init(CONFIG));
        // Metadata below v4 cannot carry allowAutoTopicCreation=false
        assertNull(call(router, ctx, ApiKeys.METADATA, 3, new MetadataRequestData()).error());
        ctx.bound = new VirtualNode(10);
        OffsetForLeaderEpochRequestData epochs = new OffsetForLeaderEpochRequestData();
        epochs.topics().add(new OffsetForLeaderEpochRequestData.OffsetForLeaderTopic().setTopic("orders"));
        // replicaId exists only from v3 and reads as -2 below it
        assertNull(call(router, ctx, ApiKeys.OFFSET_FOR_LEADER_EPOCH, 2, epochs).error());
        assertEquals(3, ctx.sent.size());
        // Setting a replica id at v3 is refused.
        assertEquals(Errors.INVALID_REQUEST, call(router, ctx, ApiKeys.OFFSET_FOR_LEADER_EPOCH, 3, epochs.setReplicaId(1)).error());
    }
}
