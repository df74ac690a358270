// Stand-in for the schema registry's Protobuf schema provider.
package io.confluent.kafka.schemaregistry.protobuf;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;

public class ProtobufSchemaProvider implements SchemaProvider {

  @Override
  public String schemaType() {
    return ProtobufSchema.TYPE;
  }

  @Override
  public ParsedSchema parseSchema(String schemaString) {
    // Throws on invalid text; the library's parseSchema returns an empty Optional.
    return new ProtobufSchema(schemaString);
  }
}
