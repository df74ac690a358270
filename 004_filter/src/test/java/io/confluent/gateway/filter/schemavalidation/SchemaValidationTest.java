/*
 * Runs the schema validation produce-request and fetch-response filters against a schema registry
 * stub that is started fresh for each test. Each test registers schemas and builds a Kafka message
 * whose record values are registry-framed payloads. It runs that message through a filter made by
 * the real factory and reads the outcome from the Result that TestFilterContext captures: a
 * forwarded message, a short-circuit response carrying a per-partition error code, or records
 * rewritten in place. Factories initialized during a test are closed in tearDown, before the
 * registry stops.
 */
package io.confluent.gateway.filter.schemavalidation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.confluent.gateway.common.schemavalidation.ActionOnFailure;
import io.confluent.gateway.common.schemavalidation.ValidationLevel;
import io.confluent.gateway.filter.schemavalidation.config.SchemaValidationFilterConfig;
import io.confluent.gateway.filter.testutil.TestFilterContext;
import io.confluent.gateway.filter.testutil.TestFilterContext.Result;
import io.kroxylicious.kafka.common.Uuid;
import io.kroxylicious.kafka.common.compress.Compression;
import io.kroxylicious.kafka.common.message.FetchResponseData;
import io.kroxylicious.kafka.common.message.ProduceRequestData;
import io.kroxylicious.kafka.common.message.ProduceResponseData;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.ResponseHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.kafka.common.record.internal.MemoryRecords;
import io.kroxylicious.kafka.common.record.internal.SimpleRecord;
import io.kroxylicious.kafka.common.record.internal.BaseRecords;
import io.kroxylicious.kafka.common.record.internal.ControlRecordType;
import io.kroxylicious.kafka.common.record.internal.EndTransactionMarker;
import io.kroxylicious.proxy.filter.FetchResponseFilter;
import io.kroxylicious.proxy.filter.FilterFactory;
import io.kroxylicious.proxy.filter.FilterFactoryContext;
import io.kroxylicious.proxy.filter.ProduceRequestFilter;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import security.stubs.schemaregistry.SchemaRegistryServer;

class SchemaValidationTest {

  /**
   * Two fields, a string id and an int qty; the payments schema used below is this text with its
   * record name changed.
   */
  private static final String AVRO = "{\"type\":\"record\",\"name\":\"Order\",\"fields\":"
      + "[{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"qty\",\"type\":\"int\"}]}";
  // Avro binary of {id: "ab", qty: 3}, and a string that claims 10 bytes but has one.
  private static final byte[] AVRO_ORDER = {4, 'a', 'b', 6};
  /**
   * Avro writes string lengths and ints as zigzag varints, so in AVRO_ORDER the 4 means length 2
   * and the 6 means qty 3; 20 likewise means length 10.
   */
  private static final byte[] AVRO_TRUNCATED = {20, 'a'};

  /**
   * Close actions for the factories that create initialized, run in order in tearDown.
   */
  private final List<Runnable> closers = new ArrayList<>();
  /**
   * Registry stub on a port the OS picks, since start is given port 0; sr.url() passes its address
   * into the filter config.
   */
  private SchemaRegistryServer sr;
  /**
   * Connection context handed to the filter; tests that run a filter more than once replace it so
   * each run starts with a new one.
   */
  private TestFilterContext context;
  /**
   * Outcome of the last produceFilter or fetchFilter call, read by forwarded and shortCircuit.
   */
  private Result result;

  @BeforeEach
  void setUp() throws Exception {
    sr = SchemaRegistryServer.start(0);
    context = new TestFilterContext();
  }

  @AfterEach
  void tearDown() {
    // Factories are closed first, then the registry stub.
    closers.forEach(Runnable::run);
    sr.close();
  }

  @Test
  void produceWithValidAvroPassesUnchangedAtSchemaLevel() throws Exception {
    // The id returned by registering under orders-value frames AVRO_ORDER; the produce goes to
    // topic orders.
    byte[] value = wire(sr.register("orders-value", "AVRO", AVRO), AVRO_ORDER);
    ProduceRequestData request = produce(value);
    produceFilter(config(sr.url(), ValidationLevel.SCHEMA, ActionOnFailure.REJECT), request);
    assertSame(request, forwarded());
    // At SCHEMA level a valid record leaves both the request object and its value bytes as they
    // were.
    assertArrayEquals(value, firstValue(request.topicData().iterator().next().partitionData().get(0).records()));
  }

  @Test
  void invalidPayloadOrUnregisteredIdIsRejectedOrForwardedAsConfigured() throws Exception {
    int id = sr.register("orders-value", "AVRO", AVRO);
    int otherId = sr.register("payments-value", "AVRO", AVRO.replace("Order", "Payment"));
    // The first value fails Avro decoding. The second decodes, but it carries the id of a schema
    // registered only under payments-value, not under orders-value. Each value is sent twice, once
    // for each action.
    for (byte[] bad : List.of(wire(id, AVRO_TRUNCATED), wire(otherId, AVRO_ORDER))) {
      context = new TestFilterContext();
      produceFilter(config(sr.url(), ValidationLevel.SCHEMA, ActionOnFailure.REJECT), produce(bad));
      assertNull(forwarded());
      // REJECT answers with INVALID_RECORD on the first partition instead of forwarding.
      assertEquals(Errors.INVALID_RECORD.code(), produceError(shortCircuit()));

      context = new TestFilterContext();
      ProduceRequestData request = produce(bad);
      produceFilter(config(sr.url(), ValidationLevel.SCHEMA, ActionOnFailure.LOG_AND_FORWARD), request);
      // LOG_AND_FORWARD passes the same request on and yields no short-circuit.
      assertSame(request, forwarded());
      assertNull(shortCircuit());
    }
  }

  @Test
  void schemaRulesReserializesJson() throws Exception {
    int id = sr.register("orders-value", "JSON",
        "{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"}},\"required\":[\"id\"]}");
    // The JSON has extra spaces around its tokens.
    ProduceRequestData request = produce(wire(id, "{ \"id\" :  \"a\" }".getBytes(StandardCharsets.UTF_8)));
    produceFilter(config(sr.url(), ValidationLevel.SCHEMA_RULES, ActionOnFailure.REJECT), request);
    // At SCHEMA_RULES the value is rewritten in place in compact form, still behind the same
    // 5-byte prefix.
    assertArrayEquals(wire(id, "{\"id\":\"a\"}".getBytes(StandardCharsets.UTF_8)),
        firstValue(request.topicData().iterator().next().partitionData().get(0).records()));

    context = new TestFilterContext();
    // A number for id breaks the schema's string type, so the request is rejected.
    produceFilter(config(sr.url(), ValidationLevel.SCHEMA_RULES, ActionOnFailure.REJECT),
        produce(wire(id, "{\"id\":1}".getBytes(StandardCharsets.UTF_8))));
    assertEquals(Errors.INVALID_RECORD.code(), produceError(shortCircuit()));
  }

  @Test
  void protobufWireDataIsChecked() throws Exception {
    int id = sr.register("orders-value", "PROTOBUF",
        "syntax = \"proto3\";\nmessage Order {\n  string id = 1;\n}\n");
    // Message index [0] as a single 0, then field 1 (string "ab"); the second is cut short.
    byte[] valid = wire(id, new byte[] {0, 0x0a, 2, 'a', 'b'});
    ProduceRequestData request = produce(valid);
    produceFilter(config(sr.url(), ValidationLevel.SCHEMA, ActionOnFailure.REJECT), request);
    assertSame(request, forwarded());

    context = new TestFilterContext();
    // Field 1 claims a length of 5, but only one byte follows.
    produceFilter(config(sr.url(), ValidationLevel.SCHEMA, ActionOnFailure.REJECT),
        produce(wire(id, new byte[] {0, 0x0a, 5, 'a'})));
    assertEquals(Errors.INVALID_RECORD.code(), produceError(shortCircuit()));
  }

  @Test
  void fetchAtSchemaRulesAnswersRejectedPartitionWithItsError() throws Exception {
    int id = sr.register("orders-value", "AVRO", AVRO);
    Uuid topicId = Uuid.randomUuid();
    // Fetch version 16 names topics by id, so the filter has to resolve the id through the
    // context's topicNames map.
    context.topicNames.put(topicId, "orders");
    FetchResponseData response = fetch(new FetchResponseData.FetchableTopicResponse().setTopicId(topicId),
        wire(id, AVRO_ORDER), wire(id, AVRO_TRUNCATED));
    // Partition 0 holds a valid value and partition 1 the truncated one.
    fetchFilter(config(sr.url(), ValidationLevel.SCHEMA_RULES, ActionOnFailure.REJECT), (short) 16, response);

    List<FetchResponseData.PartitionData> partitions = response.responses().get(0).partitions();
    assertEquals(Errors.NONE.code(), partitions.get(0).errorCode());
    assertArrayEquals(wire(id, AVRO_ORDER), firstValue(partitions.get(0).records()));
    // The failed partition gets UNKNOWN_SERVER_ERROR and its records are emptied, while partition
    // 0 keeps its data.
    assertEquals(Errors.UNKNOWN_SERVER_ERROR.code(), partitions.get(1).errorCode());
    assertEquals(0, partitions.get(1).records().sizeInBytes());
  }

  @Test
  void fetchBelowV13TakesTopicNameFromResponse() throws Exception {
    int id = sr.register("orders-value", "AVRO", AVRO);
    FetchResponseData response = fetch(new FetchResponseData.FetchableTopicResponse().setTopic("orders"),
        wire(id, AVRO_ORDER));
    // Version 12 carries the topic name in the response itself, so no topicNames entry is set.
    fetchFilter(config(sr.url(), ValidationLevel.SCHEMA_RULES, ActionOnFailure.REJECT), (short) 12, response);
    FetchResponseData.PartitionData partition = response.responses().get(0).partitions().get(0);
    assertEquals(Errors.NONE.code(), partition.errorCode());
    assertArrayEquals(wire(id, AVRO_ORDER), firstValue(partition.records()));
  }

  @Test
  void fetchAtSchemaRulesPassesTransactionMarkerBatchUnchanged() throws Exception {
    int id = sr.register("orders-value", "AVRO", AVRO);
    // One transactional batch from producer 7, epoch 0, followed by a commit marker for the same
    // producer at offset 1.
    MemoryRecords data = MemoryRecords.withTransactionalRecords(Compression.NONE, 7L, (short) 0, 0,
        new SimpleRecord(null, wire(id, AVRO_ORDER)));
    MemoryRecords marker = MemoryRecords.withEndTransactionMarker(1L, 0L, 0, 7L, (short) 0,
        new EndTransactionMarker(ControlRecordType.COMMIT, 0));
    FetchResponseData response = fetch(new FetchResponseData.FetchableTopicResponse().setTopic("orders"), AVRO_ORDER);
    FetchResponseData.PartitionData partition = response.responses().get(0).partitions().get(0);
    // The buffer is sized for both batches, which are placed back to back; flip makes the combined
    // records readable from the start.
    partition.setRecords(MemoryRecords.readableRecords(ByteBuffer.allocate(data.sizeInBytes() + marker.sizeInBytes())
        .put(data.buffer()).put(marker.buffer()).flip()));
    fetchFilter(config(sr.url(), ValidationLevel.SCHEMA_RULES, ActionOnFailure.REJECT), (short) 12, response);
    assertEquals(Errors.NONE.code(), partition.errorCode());
    assertArrayEquals(wire(id, AVRO_ORDER), firstValue(partition.records()));
    // The marker batch comes through unchanged as the last batch.
    assertEquals(marker.firstBatch(), ((MemoryRecords) partition.records()).lastBatch().orElseThrow());
  }

  @Test
  void unreachableRegistryIsAnsweredAsRetriable() throws Exception {
    int port;
    // Binding port 0 and then closing the socket gives a local port with nothing listening on it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    produceFilter(config("http://localhost:" + port, ValidationLevel.SCHEMA, ActionOnFailure.LOG_AND_FORWARD),
        produce(wire(1, AVRO_ORDER)));
    // Even with LOG_AND_FORWARD, a registry that cannot be reached ends in a short-circuit with
    // REQUEST_TIMED_OUT instead of a forward.
    assertNull(forwarded());
    assertEquals(Errors.REQUEST_TIMED_OUT.code(), produceError(shortCircuit()));
  }

  /**
   * Only values are validated, against a single registry URL; the route equals the virtual cluster
   * name that TestFilterContext reports by default.
   */
  private static SchemaValidationFilterConfig config(String url, ValidationLevel level, ActionOnFailure action) {
    return SchemaValidationFilterConfig.builder().schemaRegistryUrls(List.of(url))
        .valueValidationLevel(level).actionOnFailure(action).route("route-1").build();
  }

  /**
   * Initializes the factory, registers its close for tearDown, then creates the filter; the
   * unchecked cast lets each caller take it as the filter interface it needs.
   */
  private <F> F create(FilterFactory<SchemaValidationFilterConfig, SchemaValidationFilterConfig> factory,
      SchemaValidationFilterConfig config) {
    FilterFactoryContext factoryContext = new FilterFactoryContext() { };
    SchemaValidationFilterConfig initialized = factory.initialize(factoryContext, config);
    closers.add(() -> factory.close(initialized));
    @SuppressWarnings("unchecked")
    F filter = (F) factory.createFilter(factoryContext, initialized);
    return filter;
  }

  private void produceFilter(SchemaValidationFilterConfig config, ProduceRequestData request) throws Exception {
    ProduceRequestFilter filter = create(new SchemaValidationProduceRequest(), config);
    // Version 9 names topics by string. The wait is capped at 10 seconds, and the cast holds
    // because TestFilterContext builds every result as a Result.
    result = (Result) filter.onProduceRequest((short) 9, new RequestHeaderData().setClientId("client-1"), request,
        context).toCompletableFuture().get(10, TimeUnit.SECONDS);
  }

  private void fetchFilter(SchemaValidationFilterConfig config, short version, FetchResponseData response)
      throws Exception {
    FetchResponseFilter filter = create(new SchemaValidationFetchResponse(), config);
    result = (Result) filter.onFetchResponse(version, new ResponseHeaderData(), response, context)
        .toCompletableFuture().get(10, TimeUnit.SECONDS);
    // A fetch result must be the same response object, forwarded, whatever happened to its
    // partitions.
    assertSame(response, forwarded());
  }

  /**
   * Returns the message only when the last result was a forward.
   */
  private ApiMessage forwarded() {
    return result.forwarded() ? result.message() : null;
  }

  /**
   * Returns the message only when the last result was not a forward, that is, a short-circuit
   * response.
   */
  private ApiMessage shortCircuit() {
    return result.forwarded() ? null : result.message();
  }

  /**
   * Registry framing: a zero byte, then the id as 4 big-endian bytes (ByteBuffer's default order),
   * then the data; id 1 with AVRO_ORDER gives 9 bytes.
   */
  private static byte[] wire(int id, byte[] data) {
    return ByteBuffer.allocate(5 + data.length).put((byte) 0).putInt(id).put(data).array();
  }

  /**
   * One uncompressed batch holding a single record with a null key.
   */
  private static MemoryRecords records(byte[] value) {
    return MemoryRecords.withRecords(Compression.NONE, new SimpleRecord(null, value));
  }

  /**
   * Reads the first record of the first batch and copies out the remaining bytes of its value
   * buffer.
   */
  private static byte[] firstValue(BaseRecords records) {
    ByteBuffer value = ((MemoryRecords) records).records().iterator().next().value();
    byte[] bytes = new byte[value.remaining()];
    value.get(bytes);
    return bytes;
  }

  private static ProduceRequestData produce(byte[] value) {
    // acks 1 and a 1-second timeout, with one topic, orders, whose records sit in partition 0.
    ProduceRequestData request = new ProduceRequestData().setAcks((short) 1).setTimeoutMs(1000);
    request.topicData().add(new ProduceRequestData.TopicProduceData().setName("orders").setPartitionData(
        List.of(new ProduceRequestData.PartitionProduceData().setIndex(0).setRecords(records(value)))));
    return request;
  }

  /**
   * Error code of the first partition of the first topic in a produce response.
   */
  private static short produceError(Object response) {
    return ((ProduceResponseData) response).responses().iterator().next()
        .partitionResponses().get(0).errorCode();
  }

  /**
   * Partition i of the given topic gets values[i] as a one-record batch.
   */
  private static FetchResponseData fetch(FetchResponseData.FetchableTopicResponse topic, byte[]... values) {
    for (int i = 0; i < values.length; i++) {
      topic.partitions().add(new FetchResponseData.PartitionData().setPartitionIndex(i).setRecords(records(values[i])));
    }
    FetchResponseData response = new FetchResponseData();
    response.responses().add(topic);
    return response;
  }
}
