// Stand-in for the registry-aware JSON Schema serializer (Jackson, validated against the schema).
package io.confluent.kafka.serializers.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.json.JsonSchema;
import io.confluent.kafka.serializers.AbstractSchemaSerializer;

import java.io.IOException;
import java.util.Set;

import org.apache.kafka.common.errors.SerializationException;

public class KafkaJsonSchemaSerializer extends AbstractSchemaSerializer {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  public KafkaJsonSchemaSerializer(SchemaRegistryClient client) {
    super(client);
  }

  @Override
  protected byte[] encode(Object data, ParsedSchema schema) throws IOException {
    JsonNode node = MAPPER.valueToTree(data);
    // Values are always validated here, unlike Confluent's serializer, which validates only when
    // json.fail.invalid.schema is true.
    Set<String> errors = ((JsonSchema) schema).validate(node);
    if (!errors.isEmpty()) {
      throw new SerializationException("JSON does not match its schema: " + errors);
    }
    return MAPPER.writeValueAsBytes(node);
  }
}
