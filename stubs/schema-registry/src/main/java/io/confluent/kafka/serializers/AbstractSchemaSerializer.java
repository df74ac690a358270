// Stand-in for the serdes' common serializer part: subject naming and the wire-format framing.
package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;
import io.confluent.kafka.serializers.context.strategy.ContextNameStrategy;
import io.confluent.kafka.serializers.schema.id.DualSchemaIdDeserializer;
import io.confluent.kafka.serializers.subject.TopicNameStrategy;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.utils.Utils;

/**
 * Reads "key.subject.name.strategy"/"value.subject.name.strategy" and "context.name.strategy"
 * (class or class name). Schemas are never registered: the schema must already be registered
 * under the subject.
 */
public abstract class AbstractSchemaSerializer implements SerializerWithSchema<Object> {

  private final SchemaRegistryClient client;
  private boolean isKey;
  private SubjectNameStrategy subjectNameStrategy = new TopicNameStrategy();
  private ContextNameStrategy contextNameStrategy;

  protected AbstractSchemaSerializer(SchemaRegistryClient client) {
    this.client = client;
  }

  /**
   * Only the subject and context name strategies are read here, and settings such as
   * auto.register.schemas or use.latest.version are ignored, though the library's serializers act
   * on them.
   */
  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    this.isKey = isKey;
    Object subject = configs.get(isKey ? "key.subject.name.strategy" : "value.subject.name.strategy");
    if (subject != null) {
      subjectNameStrategy = newInstance(subject, SubjectNameStrategy.class, configs);
    }
    Object context = configs.get("context.name.strategy");
    if (context != null) {
      contextNameStrategy = newInstance(context, ContextNameStrategy.class, configs);
    }
  }

  /** The data's bytes after the schema id (protobuf: message indexes and message). */
  protected abstract byte[] encode(Object data, ParsedSchema schema) throws IOException;

  @Override
  public byte[] serialize(String topic, Headers headers, Object data, ParsedSchema schema) {
    if (data == null) {
      return null;
    }
    try {
      byte[] body = encode(data, schema);
      String subject = subjectNameStrategy.subjectName(topic, isKey, schema);
      String context = contextNameStrategy == null ? null : contextNameStrategy.contextName(topic);
      if (context != null && !context.isEmpty() && !context.equals(".")) {
        subject = QualifiedSubject.normalizeContext(context) + subject;
      }
      // The choice between header and prefix depends only on whether the record already carries
      // the header, not on the schema id serializer setting that the library's serializers read.
      String header = isKey ? DualSchemaIdDeserializer.KEY_SCHEMA_ID_HEADER
          : DualSchemaIdDeserializer.VALUE_SCHEMA_ID_HEADER;
      // A record that named its schema by GUID in a header keeps that form.
      if (headers != null && headers.lastHeader(header) != null) {
        UUID guid = UUID.fromString(client.getGuid(subject, schema));
        headers.remove(header);
        headers.add(header, ByteBuffer.allocate(17).put(DualSchemaIdDeserializer.MAGIC_BYTE_GUID)
            .putLong(guid.getMostSignificantBits()).putLong(guid.getLeastSignificantBits()).array());
        return body;
      }
      int id = client.getId(subject, schema);
      return ByteBuffer.allocate(5 + body.length).put(DualSchemaIdDeserializer.MAGIC_BYTE_ID).putInt(id)
          .put(body).array();
    } catch (IOException | RestClientException | RuntimeException e) {
      throw new SerializationException("Error serializing " + schema.schemaType() + " data for topic " + topic, e);
    }
  }

  @Override
  public void close() {
  }

  private static <T extends Configurable> T newInstance(Object spec, Class<T> type, Map<String, ?> configs) {
    try {
      T instance = spec instanceof Class<?> c
          ? Utils.newInstance(c.asSubclass(type))
          : Utils.newInstance(spec.toString(), type);
      instance.configure(configs);
      return instance;
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("Unknown " + type.getSimpleName() + ": " + spec, e);
    }
  }
}
