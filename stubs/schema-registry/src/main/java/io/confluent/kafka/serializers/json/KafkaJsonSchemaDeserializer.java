// Stand-in for the registry-aware JSON Schema deserializer (Jackson tree, validated against the schema).
package io.confluent.kafka.serializers.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.json.JsonSchema;
import io.confluent.kafka.serializers.AbstractSchemaDeserializer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;

import org.apache.kafka.common.errors.SerializationException;

/** Values are read as JsonNode. */
public class KafkaJsonSchemaDeserializer extends AbstractSchemaDeserializer {

  private static final ObjectMapper MAPPER = new ObjectMapper()
      .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  public KafkaJsonSchemaDeserializer(SchemaRegistryClient client) {
    super(client, "JSON");
  }

  @Override
  protected Object decode(ParsedSchema schema, ByteBuffer payload) throws IOException {
    JsonNode node = MAPPER.readTree(payload.array(), payload.arrayOffset() + payload.position(), payload.remaining());
    // Values are always validated here, unlike Confluent's deserializer, which validates only when
    // json.fail.invalid.schema is true (false by default).
    Set<String> errors = ((JsonSchema) schema).validate(node);
    if (!errors.isEmpty()) {
      throw new SerializationException("JSON does not match its schema: " + errors);
    }
    return node;
  }
}
