/*
 * Checks that the fencing filter factory turns a gateway fence map into a filter that answers
 * requests itself with an error instead of passing them on. Each test builds the filter through
 * filter(), which maps the fence entries with Jackson onto the factory's Config, initializes the
 * factory and creates the filter from its result, then drives requests through send(), which
 * blocks until onRequest completes. Scope ALL, scope NONE, the defaults of an empty map and a null
 * config are covered.
 */
package io.confluent.gateway.filter.fencing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.gateway.filter.testutil.TestFilterContext;
import io.kroxylicious.kafka.common.message.DeleteTopicsRequestData;
import io.kroxylicious.kafka.common.message.DeleteTopicsResponseData;
import io.kroxylicious.kafka.common.message.JoinGroupRequestData;
import io.kroxylicious.kafka.common.message.JoinGroupResponseData;
import io.kroxylicious.kafka.common.message.OffsetFetchRequestData;
import io.kroxylicious.kafka.common.message.OffsetFetchResponseData;
import io.kroxylicious.kafka.common.message.ProduceRequestData;
import io.kroxylicious.kafka.common.message.ProduceResponseData;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.filter.FilterFactoryContext;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FencingFilterFactoryTest {

    /**
     * An empty anonymous context: the tests only hand it to initialize and createFilter and
     * override none of its methods.
     */
    private static final FilterFactoryContext FACTORY_CONTEXT = new FilterFactoryContext() {
    };

    /** Builds the filter as the host does from the gateway's {@code fence:} map. */
    private static FencingFilter filter(Map<String, Object> fence) {
        FencingFilterFactory factory = new FencingFilterFactory();
        // Map keys bind to Config properties by name, so Map.of() yields a Config holding only its
        // defaults, which emptyFenceDefaultsToAllWithBrokerNotAvailable depends on.
        var config = new ObjectMapper().convertValue(fence, FencingFilterFactory.Config.class);
        // initialize must run before createFilter because its return value is the init data the
        // filter is built from.
        return factory.createFilter(FACTORY_CONTEXT, factory.initialize(FACTORY_CONTEXT, config));
    }

    private static TestFilterContext.Result send(FencingFilter filter, ApiKeys apiKey, ApiMessage request) {
        var header = new RequestHeaderData().setRequestApiKey(apiKey.id).setClientId("client-1");
        // A fresh TestFilterContext per call keeps requests independent; join() makes the check
        // synchronous, and the cast holds because the filter's answer is built by this context.
        return (TestFilterContext.Result) filter.onRequest(apiKey, (short) 0, header, request, new TestFilterContext())
                .toCompletableFuture().join();
    }

    @Test
    void scopeAllAnswersEveryRequestWithTheConfiguredError() {
        FencingFilter filter = filter(Map.of("scope", "ALL", "errorCode", "CLUSTER_AUTHORIZATION_FAILED"));
        // Every ApiKeys value is checked, with its name as the failure message so a missed key is
        // named.
        for (ApiKeys apiKey : ApiKeys.values()) {
            assertTrue(filter.shouldHandleRequest(apiKey, (short) 0), apiKey.name);
        }

        var produce = new ProduceRequestData();
        produce.topicData().add(new ProduceRequestData.TopicProduceData().setName("orders")
                .setPartitionData(List.of(new ProduceRequestData.PartitionProduceData().setIndex(3))));
        // The fenced Produce is answered locally: neither forwarded nor closed, and the reply
        // keeps partition index 3 from the request while setting the configured error on it.
        var produced = send(filter, ApiKeys.PRODUCE, produce);
        assertFalse(produced.forwarded());
        assertFalse(produced.closeConnection());
        var partition = ((ProduceResponseData) produced.message()).responses().iterator().next()
                .partitionResponses().get(0);
        assertEquals(3, partition.index());
        assertEquals(Errors.CLUSTER_AUTHORIZATION_FAILED.code(), partition.errorCode());

        var joined = send(filter, ApiKeys.JOIN_GROUP, new JoinGroupRequestData().setGroupId("g"));
        assertEquals(Errors.CLUSTER_AUTHORIZATION_FAILED.code(), ((JoinGroupResponseData) joined.message()).errorCode());

        // Newer versions list OffsetFetch topics per group, and DeleteTopics topics by state.
        var offsetFetch = new OffsetFetchRequestData().setGroups(List.of(new OffsetFetchRequestData.OffsetFetchRequestGroup()
                .setGroupId("g").setTopics(List.of(new OffsetFetchRequestData.OffsetFetchRequestTopics().setName("orders")))));
        // One requested group yields one group-level error code in the response, as the
        // single-element list shows.
        var fetched = (OffsetFetchResponseData) send(filter, ApiKeys.OFFSET_FETCH, offsetFetch).message();
        assertEquals(List.of(Errors.CLUSTER_AUTHORIZATION_FAILED.code()),
                fetched.groups().stream().map(OffsetFetchResponseData.OffsetFetchResponseGroup::errorCode).toList());
        var deleteTopics = new DeleteTopicsRequestData().setTopics(List.of(new DeleteTopicsRequestData.DeleteTopicState().setName("orders")));
        // The one DeleteTopicState named orders comes back as one DeletableTopicResult carrying
        // the error.
        var deleted = (DeleteTopicsResponseData) send(filter, ApiKeys.DELETE_TOPICS, deleteTopics).message();
        assertEquals(List.of(Errors.CLUSTER_AUTHORIZATION_FAILED.code()),
                deleted.responses().stream().map(DeleteTopicsResponseData.DeletableTopicResult::errorCode).toList());
    }

    @Test
    void emptyFenceDefaultsToAllWithBrokerNotAvailable() {
        // With no keys at all, a JoinGroup still gets an error, BROKER_NOT_AVAILABLE, showing that
        // scope defaults to fencing.
        var joined = send(filter(Map.of()), ApiKeys.JOIN_GROUP, new JoinGroupRequestData().setGroupId("g"));
        assertEquals(Errors.BROKER_NOT_AVAILABLE.code(), ((JoinGroupResponseData) joined.message()).errorCode());
    }

    @Test
    void scopeNonePassesEveryRequest() {
        FencingFilter filter = filter(Map.of("scope", "NONE"));
        for (ApiKeys apiKey : ApiKeys.values()) {
            assertFalse(filter.shouldHandleRequest(apiKey, (short) 0), apiKey.name);
        }
    }

    @Test
    void missingConfigFailsInitialize() {
        // A null config is refused when initialize runs, before any filter exists.
        assertThrows(PluginConfigurationException.class, () -> new FencingFilterFactory().initialize(FACTORY_CONTEXT, null));
    }
}
