/*
 * Rewrites the record batches of Kafka produce requests and fetch responses so that each key and
 * value is checked against a Schema Registry. For each partition, the effective validation levels
 * decide whether the data is copied untouched or rebuilt batch by batch. When it is rebuilt, each
 * non-null key and value has its schema id read and resolved to a registered schema through a
 * subject name strategy and context. Depending on the level, the payload is also deserialized and
 * possibly re-serialized so that schema rules run. Subject name strategies, serializers and
 * deserializers are built in the constructor or on first use and shared through caches, and
 * per-topic settings override the global ones. Calling close releases the cached serdes and the
 * rule metrics.
 */
package io.confluent.gateway.filter.schemavalidation.transformer;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.confluent.gateway.common.schemavalidation.SubjectNameStrategy;
import io.confluent.gateway.common.schemavalidation.ValidationLevel;
import io.confluent.gateway.filter.schemavalidation.config.SchemaValidationFilterConfig;
import io.confluent.gateway.filter.schemavalidation.config.TopicConfig;
import io.confluent.gateway.filter.schemavalidation.metrics.SchemaRuleMetricsBridge;
import io.confluent.gateway.filter.schemavalidation.util.DelegatingContextNameStrategy;
import io.confluent.gateway.filter.schemavalidation.util.DelegatingSubjectNameStrategy;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClientFactory;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleMode;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.json.JsonSchemaProvider;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaProvider;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;
import io.confluent.kafka.serializers.DeserializerWithSchema;
import io.confluent.kafka.serializers.KafkaAvroDeserializer;
import io.confluent.kafka.serializers.KafkaAvroSerializer;
import io.confluent.kafka.serializers.SerializerWithSchema;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaDeserializer;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaSerializer;
import io.confluent.kafka.serializers.protobuf.KafkaProtobufDeserializer;
import io.confluent.kafka.serializers.protobuf.KafkaProtobufSerializer;
import io.confluent.kafka.serializers.schema.id.DualSchemaIdDeserializer;
import io.confluent.kafka.serializers.schema.id.SchemaId;
import io.confluent.kafka.serializers.schema.id.SchemaIdDeserializer;
import io.confluent.kafka.serializers.subject.AssociatedNameStrategy;
import io.confluent.kafka.serializers.subject.RecordNameStrategy;
import io.confluent.kafka.serializers.subject.TopicNameStrategy;
import io.confluent.kafka.serializers.subject.TopicRecordNameStrategy;
import io.kroxylicious.kafka.common.compress.Compression;
import io.kroxylicious.kafka.common.header.internals.RecordHeaders;
import io.kroxylicious.kafka.common.message.FetchResponseData;
import io.kroxylicious.kafka.common.message.ProduceRequestData;
import io.kroxylicious.kafka.common.record.internal.AbstractRecords;
import io.kroxylicious.kafka.common.record.internal.MemoryRecords;
import io.kroxylicious.kafka.common.record.internal.MemoryRecordsBuilder;
import io.kroxylicious.kafka.common.record.internal.MutableRecordBatch;
import io.kroxylicious.kafka.common.record.internal.RecordBatch;
import io.kroxylicious.kafka.common.utils.ByteBufferOutputStream;
import io.kroxylicious.proxy.filter.FilterContext;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Monitorable;
import org.apache.kafka.common.metrics.internals.PluginMetricsImpl;
import org.apache.kafka.common.utils.Time;

/**
 * Transforms records based on schema validation.
 * It combines a deserialization and serialization operation
 * and it uses the Kafka Records API instead of ConsumerRecord/ProducerRecord.
 */
public class RecordTransformer implements Closeable {

  /**
   * Global settings; per-topic TopicConfig values override its levels, strategies and context.
   */
  private final SchemaValidationFilterConfig config;
  private final SchemaRegistryClient client;
  /**
   * One configured strategy instance per enum value, filled by initializeStrategyCache; used
   * directly for schema lookup and, keyed by name, handed to the serdes.
   */
  private final Map<SubjectNameStrategy, io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy>
      strategyCache = new HashMap<>();
  /**
   * Topic name to its settings; unmodifiable, and topics absent from it use the global settings.
   */
  private final Map<String, TopicConfig> topicConfigMap;
  /**
   * Fills a SchemaId from the payload bytes and headers; getSchema then reads either its guid or
   * its numeric id.
   */
  private final SchemaIdDeserializer schemaIdDeserializer;
  /**
   * Lazily built serdes, one per distinct SerdeKey; entries stay until close empties them.
   */
  private LoadingCache<SerdeKey, SerializerWithSchema<?>> serializerCache;
  private LoadingCache<SerdeKey, DeserializerWithSchema<?>> deserializerCache;
  /**
   * Registry with a SchemaRuleMetricsBridge reporter; rulePluginMetrics wraps it and is handed to
   * serdes that implement Monitorable.
   */
  private Metrics ruleMetrics;
  private PluginMetricsImpl rulePluginMetrics;

  public RecordTransformer(SchemaValidationFilterConfig config) {
    // Builds a registry client that can parse Avro, Protobuf and JSON Schema, caching up to
    // DEFAULT_CACHE_CAPACITY schemas, then delegates to the two-argument constructor.
    this(config, SchemaRegistryClientFactory.newClient(
        config.schemaRegistryUrls(),
        DEFAULT_CACHE_CAPACITY,
        List.of(new AvroSchemaProvider(), new ProtobufSchemaProvider(), new JsonSchemaProvider()),
        schemaRegistryClientConfigs(config), Collections.emptyMap()));
  }

  private static Map<String, Object> schemaRegistryClientConfigs(SchemaValidationFilterConfig config) {
    // Copied so the default below does not change the caller's config map.
    Map<String, Object> configs = new HashMap<>(config.schemaRegistryConfigs());
    // Disable schema registry client retries unless configured otherwise.
    configs.putIfAbsent("max.retries", 0);
    return configs;
  }

  public RecordTransformer(SchemaValidationFilterConfig config, SchemaRegistryClient client) {
    this.config = config;
    this.client = client;
    this.schemaIdDeserializer = new DualSchemaIdDeserializer();
    this.topicConfigMap = buildTopicConfigMap(config);
    // Rule metrics exist before any serde can be loaded, since each loaded serde is attached to
    // rulePluginMetrics.
    initializeRuleMetrics();
    // Must run before initializeSerdeCaches, because buildDefaultSerdeConfig copies strategyCache
    // at that moment; an empty copy would leave the serdes' delegating strategy without instances.
    initializeStrategyCache(config, client);
    initializeSerdeCaches(config, client);
  }

  private void initializeRuleMetrics() {
    this.ruleMetrics = new Metrics(new MetricConfig(), List.of(new SchemaRuleMetricsBridge()), Time.SYSTEM);
    this.rulePluginMetrics = new PluginMetricsImpl(ruleMetrics, Map.of());
  }

  /**
   * Only serdes that implement Monitorable report rule metrics; others are left as they are.
   */
  private void activateRuleMetrics(Object serde) {
    if (serde instanceof Monitorable monitorable) {
      monitorable.withPluginMetrics(rulePluginMetrics);
    }
  }

  /**
   * Each strategy is configured with the same registry settings; the associated strategy
   * additionally receives the client.
   */
  private void initializeStrategyCache(SchemaValidationFilterConfig config, SchemaRegistryClient client) {
    TopicNameStrategy topicStrategy = new TopicNameStrategy();
    topicStrategy.configure(config.schemaRegistryConfigs());
    strategyCache.put(SubjectNameStrategy.TOPIC, topicStrategy);
    RecordNameStrategy recordStrategy = new RecordNameStrategy();
    recordStrategy.configure(config.schemaRegistryConfigs());
    strategyCache.put(SubjectNameStrategy.RECORD, recordStrategy);
    TopicRecordNameStrategy topicRecordStrategy = new TopicRecordNameStrategy();
    topicRecordStrategy.configure(config.schemaRegistryConfigs());
    strategyCache.put(SubjectNameStrategy.TOPIC_RECORD, topicRecordStrategy);
    AssociatedNameStrategy associatedStrategy = new AssociatedNameStrategy();
    associatedStrategy.configure(config.schemaRegistryConfigs());
    associatedStrategy.setSchemaRegistryClient(client);
    strategyCache.put(SubjectNameStrategy.ASSOCIATED, associatedStrategy);
  }

  /**
   * These maps are built once and shared by every serde the loaders create; only the side-specific
   * subject map is chosen per load.
   */
  private void initializeSerdeCaches(SchemaValidationFilterConfig config, SchemaRegistryClient client) {
    Map<String, String> keySubjectMap = buildSubjectNameStrategyMap(config, true);
    Map<String, String> valueSubjectMap = buildSubjectNameStrategyMap(config, false);
    Map<String, String> contextMap = buildContextMap(config);
    Map<String, Object> defaultConfig = buildDefaultSerdeConfig(config, contextMap);

    // Variant of the config that disables the default rule executors.
    Map<String, Object> disabledConfig = new HashMap<>(defaultConfig);
    disabledConfig.put("rule.executors._default_.disabled", "true");

    serializerCache = CacheBuilder.newBuilder().build(
        new CacheLoader<>() {
          @Override
          public SerializerWithSchema<?> load(SerdeKey key) {
            // A fresh copy per load, so adding the subject map never touches the shared
            // defaultConfig or disabledConfig. Example: SerdeKey("AVRO", false, true) copies
            // disabledConfig, gets valueSubjectMap and yields a value-side KafkaAvroSerializer
            // with default rule executors disabled.
            Map<String, Object> cfg = new HashMap<>(key.disableRules() ? disabledConfig : defaultConfig);
            cfg.put(DelegatingSubjectNameStrategy.MAP_KEY,
                key.isKey() ? keySubjectMap : valueSubjectMap);
            // Any schema type other than "JSON" or "PROTOBUF" falls through to Avro.
            Object serializer = switch (key.schemaType()) {
              case "JSON" -> new KafkaJsonSchemaSerializer(client);
              case "PROTOBUF" -> new KafkaProtobufSerializer(client);
              default -> new KafkaAvroSerializer(client);
            };
            ((SerializerWithSchema<?>) serializer).configure(cfg, key.isKey());
            activateRuleMetrics(serializer);
            return (SerializerWithSchema<?>) serializer;
          }
        });
    deserializerCache = CacheBuilder.newBuilder().build(
        new CacheLoader<>() {
          @Override
          public DeserializerWithSchema<?> load(SerdeKey key) {
            // Mirrors the serializer loader: same config choice, subject map and type switch,
            // producing deserializers.
            Map<String, Object> cfg = new HashMap<>(key.disableRules() ? disabledConfig : defaultConfig);
            cfg.put(DelegatingSubjectNameStrategy.MAP_KEY,
                key.isKey() ? keySubjectMap : valueSubjectMap);
            Object deserializer = switch (key.schemaType()) {
              case "JSON" -> new KafkaJsonSchemaDeserializer(client);
              case "PROTOBUF" -> new KafkaProtobufDeserializer(client);
              default -> new KafkaAvroDeserializer(client);
            };
            ((DeserializerWithSchema<?>) deserializer).configure(cfg, key.isKey());
            activateRuleMetrics(deserializer);
            return (DeserializerWithSchema<?>) deserializer;
          }
        });
  }

  private Map<String, Object> buildDefaultSerdeConfig(SchemaValidationFilterConfig config, Map<String, String> contextMap) {
    // Starts from the user's registry settings; the puts below override any same-named entries
    // from them.
    Map<String, Object> cfg = config.schemaRegistryConfigs() != null
        ? new HashMap<>(config.schemaRegistryConfigs())
        : new HashMap<>();
    // Multiple registry URLs are joined into one comma-separated value.
    cfg.put("schema.registry.url", String.join(",", config.schemaRegistryUrls()));
    // The serdes only look up existing schemas and do not register new ones.
    cfg.put("auto.register.schemas", false);
    cfg.put("execution.environment", "GATEWAY");
    cfg.put("json.envelope.detection", false);
    // Both sides use JsonNode so a JSON Schema payload deserialized here can be serialized again
    // without a typed class.
    cfg.put("json.key.type", JsonNode.class);
    cfg.put("json.value.type", JsonNode.class);
    // Subject and context resolution in the serdes goes through delegating strategies, which are
    // given the maps placed under MAP_KEY and CACHE_KEY.
    cfg.put("key.subject.name.strategy", DelegatingSubjectNameStrategy.class.getName());
    cfg.put("value.subject.name.strategy", DelegatingSubjectNameStrategy.class.getName());
    cfg.put("context.name.strategy", DelegatingContextNameStrategy.class.getName());
    cfg.put(DelegatingContextNameStrategy.MAP_KEY, contextMap);
    // A name-keyed copy of strategyCache, so serdes reuse the same configured instances that
    // getStrategy returns.
    cfg.put(DelegatingSubjectNameStrategy.CACHE_KEY, buildStrategyCacheByName());
    return cfg;
  }

  private Map<String, io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy> buildStrategyCacheByName() {
    Map<String, io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy> cache = new HashMap<>();
    // Enum names are the keys, matching the strings stored by buildSubjectNameStrategyMap.
    strategyCache.forEach((key, value) -> cache.put(key.name(), value));
    return cache;
  }

  /**
   * Transforms produce records.
   *
   * @param partitionData The partition data
   * @return true if the data was transformed, false otherwise
   */
  public boolean transform(String topic, ProduceRequestData.PartitionProduceData partitionData, FilterContext context) {
    // Returns false without touching the partition when it carries no records.
    if (partitionData.records() == null) {
      return false;
    }
    AbstractRecords records = (AbstractRecords) partitionData.records();
    AbstractRecords transformed = transformPartitionRecords(RuleMode.WRITE, topic, records, context);
    // Identity check: transformPartitionRecords returns the same instance when it skipped the
    // work, so true means the records were rebuilt, even if the bytes came out the same.
    if (transformed == records) {
      return false;
    }
    partitionData.setRecords(transformed);
    return true;
  }

  /**
   * Transforms fetch records.
   *
   * @param partitionData The partition data
   * @return true if the data was transformed, false otherwise
   */
  public boolean transform(String topic, FetchResponseData.PartitionData partitionData, FilterContext context) {
    if (partitionData.records() == null) {
      return false;
    }
    AbstractRecords records = (AbstractRecords) partitionData.records();
    AbstractRecords transformed = transformPartitionRecords(RuleMode.READ, topic, records, context);
    if (transformed == records) {
      return false;
    }
    partitionData.setRecords(transformed);
    return true;
  }

  private AbstractRecords transformPartitionRecords(
      RuleMode ruleMode,
      String topic,
      AbstractRecords records,
      FilterContext context
  ) {
    // An empty record set is returned as is, before any level lookup or buffer allocation.
    if (!records.batchIterator().hasNext()) {
      return records;
    }
    TopicConfig topicConfig = findTopicConfig(topic);
    // Keys and values may use different validation levels.
    ValidationLevel keyLevel = getValidationLevel(topicConfig, true);
    ValidationLevel valueLevel = getValidationLevel(topicConfig, false);
    // Example: on a fetch with key level ID and value level NONE, neither side is SCHEMA_RULES, so
    // the records come back unchanged.
    if (!requiresTransformation(ruleMode, keyLevel, valueLevel)) {
      return records;
    }
    // Sized to the input as a starting capacity; re-serialized records may differ in size.
    ByteBufferOutputStream stream = context.createByteBufferOutputStream(records.sizeInBytes());
    for (RecordBatch batch : records.batches()) {
      // Control batches, such as transaction commit and abort markers, carry no schema payload
      // and are copied unchanged.
      if (batch.isControlBatch()) {
        ((MutableRecordBatch) batch).writeTo(stream);
        continue;
      }
      // Each batch gets its own builder copied from that batch's fields, so batch boundaries,
      // compression, producer id, epoch, sequence and transactional flag are kept.
      MemoryRecordsBuilder batchBuilder = createMemoryRecordsBuilder(stream, batch);
      // The key is processed before the value, and both steps use the same Headers object.
      for (io.kroxylicious.kafka.common.record.internal.Record batchRecord : batch) {
        RecordHeaders recordHeaders = new RecordHeaders(batchRecord.headers());
        Headers schemaRegistryHeaders = toKafkaHeaders(recordHeaders);
        ByteBuffer key = transformRecord(ruleMode, topicConfig, topic, keyLevel, true, schemaRegistryHeaders,
            batchRecord.key());
        ByteBuffer value = transformRecord(ruleMode, topicConfig, topic, valueLevel, false, schemaRegistryHeaders,
            batchRecord.value());
        // The original offset and timestamp are kept, so only key, value and headers can differ
        // from the source record.
        batchBuilder.appendWithOffset(
            batchRecord.offset(),
            batchRecord.timestamp(),
            key,
            value,
            toShadedHeaders(schemaRegistryHeaders).toArray()
        );
      }
      // Closing the builder completes this batch in the shared stream before the next batch
      // starts.
      batchBuilder.close();
    }
    // Flip switches the buffer from writing to reading so the returned records span exactly the
    // bytes written.
    stream.buffer().flip();
    return MemoryRecords.readableRecords(stream.buffer());
  }

  /**
   * Returning false lets the caller hand back the original records without copying.
   */
  private static boolean requiresTransformation(RuleMode ruleMode, ValidationLevel keyLevel,
      ValidationLevel valueLevel) {
    // Reads only need work when schema rules apply to either side; writes whenever
    // either side is validated at all.
    if (ruleMode == RuleMode.READ) {
      return keyLevel == ValidationLevel.SCHEMA_RULES
          || valueLevel == ValidationLevel.SCHEMA_RULES;
    }
    // Example: a produce with key NONE and value ID returns true, and the batches are rebuilt.
    return keyLevel != ValidationLevel.NONE
        || valueLevel != ValidationLevel.NONE;
  }

  /**
   * Schema Registry serdes take Kafka client Headers, while the records carry Kroxylicious
   * headers, so each key and value pair is copied across.
   */
  private static Headers toKafkaHeaders(RecordHeaders headers) {
    List<Header> converted = new ArrayList<>();
    for (io.kroxylicious.kafka.common.header.Header header : headers) {
      converted.add(new RecordHeader(header.key(), header.value()));
    }
    return new org.apache.kafka.common.header.internals.RecordHeaders(converted);
  }

  /**
   * Converts back after the serdes ran, so header changes made through the shared Headers object
   * are written into the rebuilt record.
   */
  private static RecordHeaders toShadedHeaders(Headers headers) {
    List<io.kroxylicious.kafka.common.header.Header> converted = new ArrayList<>();
    for (Header header : headers) {
      converted.add(new io.kroxylicious.kafka.common.header.internals.RecordHeader(
          header.key(), header.value()));
    }
    return new RecordHeaders(converted);
  }

  private ByteBuffer transformRecord(
      RuleMode ruleMode,
      TopicConfig topicConfig,
      String topic,
      ValidationLevel level,
      boolean isKey,
      Headers recordHeaders,
      ByteBuffer in
  ) {
    // A null key or value, such as a tombstone value, stays null and is not validated.
    if (in == null) {
      return null;
    }
    if (level == ValidationLevel.NONE) {
      return in;
    }

    // On reads only schema-rules levels are processed; other levels pass the bytes through.
    if (ruleMode == RuleMode.READ && level != ValidationLevel.SCHEMA_RULES) {
      return in;
    }

    SchemaId schemaId = new SchemaId("");
    // Copies the remaining bytes. This advances the position of in, which is why the later
    // branches return a fresh wrap of input rather than in.
    byte[] input = new byte[in.remaining()];
    in.get(input);
    // Fills schemaId from the headers or bytes; getSchema then takes the guid path when a guid was
    // found, otherwise the numeric id.
    schemaIdDeserializer.deserialize(topic, isKey, recordHeaders, input, schemaId);
    // Throws SerializationException when the id is unknown or not registered under the resolved
    // subject, which aborts the whole partition transform.
    ParsedSchema schema = getSchema(topicConfig, topic, isKey, schemaId);
    if (level == ValidationLevel.ID) {
      // Schema id is not modified, we just need to validate that the id exists
      return ByteBuffer.wrap(input);
    } else {
      // Any level other than NONE and ID needs the payload to be decoded with the resolved schema.
      return deserializeAndMaybeSerialize(level, ruleMode, topic, isKey, recordHeaders, input, schema);
    }
  }

  /**
   * Deserializes the record and, for {@link ValidationLevel#SCHEMA_RULES}, serializes it again.
   * Rules are enabled via {@link SerdeKey#disableRules()} depending on the {@link RuleMode}:
   * <ul>
   *   <li><b>READ</b> — rules run in the deserializer of a full round-trip, not in the serializer.</li>
   *   <li><b>WRITE</b> — rules run in the serializer, not in the deserializer.</li>
   * </ul>
   */
  private ByteBuffer deserializeAndMaybeSerialize(
      ValidationLevel level,
      RuleMode ruleMode,
      String topic,
      boolean isKey,
      Headers recordHeaders,
      byte[] input,
      ParsedSchema schema
  ) {
    // Only schema-rules levels re-serialize; other levels deserialize to validate and
    // keep the original bytes.
    boolean fullRoundTrip = level == ValidationLevel.SCHEMA_RULES;
    // Part of the cache key, selecting the serde family in the loaders.
    String schemaType = schema.schemaType();

    // Worked cases: WRITE with SCHEMA_RULES turns deserializer rules off and serializer rules on.
    // READ with SCHEMA_RULES turns deserializer rules on and serializer rules off. WRITE with any
    // other decoded level turns deserializer rules off and uses no serializer.
    boolean disableDeserRules = !fullRoundTrip || ruleMode != RuleMode.READ;
    boolean disableSerRules = ruleMode != RuleMode.WRITE;

    DeserializerWithSchema<?> deser =
        deserializerCache.getUnchecked(new SerdeKey(schemaType, isKey, disableDeserRules));
    // The lambda makes the deserializer use the schema already validated by getSchema instead of
    // resolving one itself.
    Object deserialized = deser.deserializeWithSchema(topic, recordHeaders, input, s -> schema).getValue();
    if (fullRoundTrip) {
      SerializerWithSchema<?> ser =
          serializerCache.getUnchecked(new SerdeKey(schemaType, isKey, disableSerRules));
      // A raw cast lets the Object result be passed to the wildcard-typed serializer; the new
      // bytes replace the original payload.
      return ByteBuffer.wrap(((SerializerWithSchema) ser).serialize(topic, recordHeaders, deserialized, schema));
    } else {
      // The deserialize call above served only as validation; a decoding failure would have thrown
      // before this point.
      return ByteBuffer.wrap(input);
    }
  }

  /**
   * Gets the schema for a given schema ID.
   *
   * @param topicConfig The topic configuration
   * @param topic       The topic name
   * @param isKey       Whether the key is being processed
   * @param schemaId    The schema ID to look up
   * @return The schema for the given schema ID
   */
  private ParsedSchema getSchema(TopicConfig topicConfig, String topic, boolean isKey, SchemaId schemaId) {
    try {
      io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy strategy =
          getStrategy(topicConfig, isKey);
      String context = getContext(topicConfig);
      // A guid in schemaId takes precedence; the numeric id is used only when no guid was
      // extracted.
      if (schemaId.getGuid() != null) {
        return validateGuid(strategy, topic, isKey, context, schemaId.getGuid().toString());
      } else {
        return validateId(strategy, topic, isKey, context, schemaId.getId());
      }
    } catch (SerializationException e) {
      throw e;
    } catch (Exception e) {
      throw new SerializationException("Failed to get schema for topic=" + topic
          + ", isKey=" + isKey + ", schemaId="
          + (schemaId.getGuid() != null ? "guid=" + schemaId.getGuid() : "id=" + schemaId.getId()), e);
    }
  }

  private ParsedSchema validateGuid(io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy strategy,
      String topic, boolean isKey, String context, String guid)
      throws RestClientException, IOException {
    // The subject is known up front only for strategies that do not need the schema; otherwise it
    // stays null until the schema is fetched.
    String subject = null;
    if (!strategy.usesSchema()) {
      subject = strategy.subjectName(topic, isKey, null);
    }
    // With a context set and no subject yet, this yields the context alone.
    subject = maybeAddContextName(subject, context);
    // Get the schema by guid
    ParsedSchema schema = client.getSchemaByGuid(guid, null);
    // we get the subject again in case the schema contains metadata used by the subject name strategy
    if (subject == null || strategy.usesSchema()) {
      subject = strategy.subjectName(topic, isKey, schema);
      subject = maybeAddContextName(subject, context);
    }
    // Get the guid corresponding to the schema for the subject
    String savedGuid = client.getGuid(subject, schema);
    // The guid is accepted only if the registry maps this schema under the resolved subject to the
    // same guid, so a schema known to the registry but not registered for this subject is
    // rejected.
    boolean validated = guid.equals(savedGuid);
    if (!validated) {
      throw new SerializationException("Schema GUID " + guid + " does not match registered GUID "
          + savedGuid + " for subject=" + subject);
    }
    return schema;
  }

  private ParsedSchema validateId(io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy strategy,
      String topic, boolean isKey, String context, int id)
      throws RestClientException, IOException {
    // Same resolution as validateGuid, except that the first lookup is scoped by subject and the
    // id is compared as an int.
    String subject = null;
    if (!strategy.usesSchema()) {
      subject = strategy.subjectName(topic, isKey, null);
    }
    subject = maybeAddContextName(subject, context);
    // Get the schema by id
    ParsedSchema schema = client.getSchemaBySubjectAndId(subject, id);
    // we get the subject again in case the schema contains metadata used by the subject name strategy
    if (subject == null || strategy.usesSchema()) {
      subject = strategy.subjectName(topic, isKey, schema);
      subject = maybeAddContextName(subject, context);
    }
    // Get the id corresponding to the schema for the subject
    int savedId = client.getId(subject, schema);
    // Example: the value of topic "orders" with TopicNameStrategy and no context resolves to
    // subject "orders-value"; an id of 5 passes only if getId returns 5 for that subject and
    // schema.
    boolean validated = id == savedId;
    if (!validated) {
      throw new SerializationException("Schema ID " + id + " does not match registered ID "
          + savedId + " for subject=" + subject);
    }
    return schema;
  }

  protected static String maybeAddContextName(String subject, String contextName) {
    // Null, empty and "." all mean no context, leaving the subject unchanged.
    if (contextName != null && !contextName.isEmpty() && !contextName.equals(".")) {
      contextName = QualifiedSubject.normalizeContext(contextName);
      // The normalized context becomes a prefix; with no subject, the context alone is returned,
      // which scopes the lookup by id or guid.
      return subject != null ? contextName + subject : contextName;
    }
    return subject;
  }

  private TopicConfig findTopicConfig(String topic) {
    // Null for unconfigured topics; the getters below then fall back to the global config.
    return topicConfigMap.get(topic);
  }

  private static Map<String, TopicConfig> buildTopicConfigMap(SchemaValidationFilterConfig config) {
    Map<String, TopicConfig> map = new HashMap<>();
    if (config.topics() != null) {
      for (TopicConfig tc : config.topics()) {
        // When two entries share a name, the first one listed is kept.
        map.putIfAbsent(tc.name(), tc);
      }
    }
    return Collections.unmodifiableMap(map);
  }

  /**
   * The per-topic context wins; otherwise the global one is used, which may be null.
   */
  private String getContext(TopicConfig topicConfig) {
    if (topicConfig != null && topicConfig.context() != null) {
      return topicConfig.context();
    }
    return config.context();
  }

  /**
   * A per-side topic override wins; otherwise the global level for that side is used.
   */
  private ValidationLevel getValidationLevel(TopicConfig topicConfig, boolean isKey) {
    if (topicConfig != null) {
      ValidationLevel override = isKey
          ? topicConfig.keyValidationLevel()
          : topicConfig.valueValidationLevel();
      if (override != null) {
        return override;
      }
    }
    return isKey
        ? config.keyValidationLevel()
        : config.valueValidationLevel();
  }

  /**
   * Resolves the enum to one of the shared instances built in initializeStrategyCache.
   */
  private io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy getStrategy(TopicConfig topicConfig, boolean isKey) {
    if (topicConfig != null) {
      SubjectNameStrategy override = isKey
          ? topicConfig.keySubjectNameStrategy()
          : topicConfig.valueSubjectNameStrategy();
      if (override != null) {
        return strategyCache.get(override);
      }
    }
    SubjectNameStrategy defaultStrategy = isKey
        ? config.keySubjectNameStrategy()
        : config.valueSubjectNameStrategy();
    return strategyCache.get(defaultStrategy);
  }

  /**
   * Builds the topic-to-strategy-name map placed under DelegatingSubjectNameStrategy.MAP_KEY.
   * "_default" holds the global choice, and each topic with an override gets its own entry.
   * Example: global TOPIC with topic "orders" overriding RECORD gives {"_default"="TOPIC",
   * "orders"="RECORD"}.
   */
  private static Map<String, String> buildSubjectNameStrategyMap(
      SchemaValidationFilterConfig config, boolean isKey) {
    Map<String, String> map = new HashMap<>();
    SubjectNameStrategy defaultStrategy = isKey
        ? config.keySubjectNameStrategy()
        : config.valueSubjectNameStrategy();
    map.put("_default", defaultStrategy.name());
    if (config.topics() != null) {
      for (TopicConfig tc : config.topics()) {
        SubjectNameStrategy override = isKey
            ? tc.keySubjectNameStrategy()
            : tc.valueSubjectNameStrategy();
        if (override != null) {
          map.put(tc.name(), override.name());
        }
      }
    }
    return map;
  }

  /**
   * Same shape for contexts, but "_default" is present only when a global context is set.
   */
  private static Map<String, String> buildContextMap(SchemaValidationFilterConfig config) {
    Map<String, String> map = new HashMap<>();
    if (config.context() != null) {
      map.put("_default", config.context());
    }
    if (config.topics() != null) {
      for (TopicConfig tc : config.topics()) {
        if (tc.context() != null) {
          map.put(tc.name(), tc.context());
        }
      }
    }
    return map;
  }

  /**
   * Copies every header field of the given batch, so the rebuilt batch keeps its base offset,
   * compression, producer state and leader epoch. Integer.MAX_VALUE as the write limit means the
   * builder never treats itself as full.
   */
  private MemoryRecordsBuilder createMemoryRecordsBuilder(ByteBufferOutputStream stream, RecordBatch firstBatch) {
    return new MemoryRecordsBuilder(
        stream,
        firstBatch.magic(),
        Compression.of(firstBatch.compressionType()).build(),
        firstBatch.timestampType(),
        firstBatch.baseOffset(),
        firstBatch.maxTimestamp(),
        firstBatch.producerId(),
        firstBatch.producerEpoch(),
        firstBatch.baseSequence(),
        firstBatch.isTransactional(),
        firstBatch.isControlBatch(),
        firstBatch.partitionLeaderEpoch(),
        Integer.MAX_VALUE
    );
  }

  /**
   * Each cached serde is closed before its cache is emptied; the finally block releases rule
   * metrics even if a serde close throws.
   */
  @Override
  public void close() throws IOException {
    try {
      for (SerializerWithSchema<?> ser : serializerCache.asMap().values()) {
        ser.close();
      }
      serializerCache.invalidateAll();
      for (DeserializerWithSchema<?> deser : deserializerCache.asMap().values()) {
        deser.close();
      }
      deserializerCache.invalidateAll();
    } finally {
      closeRuleMetrics();
    }
  }

  /**
   * The nested finally closes the Metrics registry after its plugin wrapper, even when closing the
   * wrapper fails.
   */
  private void closeRuleMetrics() throws IOException {
    try {
      if (rulePluginMetrics != null) {
        rulePluginMetrics.close();
      }
    } finally {
      if (ruleMetrics != null) {
        ruleMetrics.close();
      }
    }
  }

  /**
   * Schema cache size passed to the registry client built by the one-argument constructor.
   */
  private static final int DEFAULT_CACHE_CAPACITY = 1000;

  /**
   * Record equality over all three fields makes this usable as a cache key: one serde per schema
   * type, side and rule setting.
   */
  public record SerdeKey(String schemaType, boolean isKey, boolean disableRules) {
  }
}
