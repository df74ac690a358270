// Stand-in for the schema registry's JSON Schema provider.
package io.confluent.kafka.schemaregistry.json;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;

public class JsonSchemaProvider implements SchemaProvider {

  @Override
  public String schemaType() {
    return JsonSchema.TYPE;
  }

  @Override
  public ParsedSchema parseSchema(String schemaString) {
    // Throws on invalid text, where the library returns an empty Optional.
    return new JsonSchema(schemaString);
  }
}
