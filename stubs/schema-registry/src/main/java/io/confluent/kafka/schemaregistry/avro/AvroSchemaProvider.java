// Stand-in for the schema registry's Avro schema provider.
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;

import org.apache.avro.Schema;
import org.apache.avro.SchemaParseException;

public class AvroSchemaProvider implements SchemaProvider {

  @Override
  public String schemaType() {
    return AvroSchema.TYPE;
  }

  @Override
  public ParsedSchema parseSchema(String schemaString) {
    try {
      return new AvroSchema(new Schema.Parser().parse(schemaString));
    } catch (SchemaParseException e) {
      // Throws on bad text, where the library's parseSchema gives an empty Optional.
      throw new IllegalArgumentException("Invalid Avro schema: " + e.getMessage(), e);
    }
  }
}
