// Stand-in for the serdes' common deserializer part: reads the schema id, then the data with its schema.
package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.serializers.schema.id.DualSchemaIdDeserializer;
import io.confluent.kafka.serializers.schema.id.SchemaId;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.header.Headers;

public abstract class AbstractSchemaDeserializer implements DeserializerWithSchema<Object> {

  private final SchemaRegistryClient client;
  private final DualSchemaIdDeserializer idDeserializer = new DualSchemaIdDeserializer();
  private final String schemaType;
  private boolean isKey;

  protected AbstractSchemaDeserializer(SchemaRegistryClient client, String schemaType) {
    this.client = client;
    this.schemaType = schemaType;
  }

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    this.isKey = isKey;
  }

  /** Reads the data after the schema id; fails when it does not match the schema. */
  protected abstract Object decode(ParsedSchema schema, ByteBuffer payload) throws IOException;

  /** With a null schemaLookup, or one that gives null, the schema is fetched by its id. */
  @Override
  public Result<Object> deserializeWithSchema(String topic, Headers headers, byte[] data,
      Function<SchemaId, ParsedSchema> schemaLookup) {
    if (data == null) {
      return new Result<>(null);
    }
    SchemaId id = new SchemaId(schemaType);
    ByteBuffer payload = idDeserializer.deserialize(topic, isKey, headers, data, id);
    ParsedSchema schema = schemaLookup == null ? null : schemaLookup.apply(id);
    try {
      if (schema == null) {
        schema = id.getGuid() != null ? client.getSchemaByGuid(id.getGuid().toString(), null)
            : client.getSchemaBySubjectAndId(null, id.getId());
      }
      return new Result<>(decode(schema, payload));
    } catch (IOException | RestClientException | RuntimeException e) {
      throw new SerializationException("Error deserializing " + schemaType + " data with schema " + id, e);
    }
  }

  @Override
  public void close() {
  }
}
