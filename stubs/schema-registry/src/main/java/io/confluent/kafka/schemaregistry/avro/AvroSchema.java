// Stand-in for the schema registry's parsed Avro schema, backed by org.apache.avro.Schema.
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import org.apache.avro.Schema;

public class AvroSchema implements ParsedSchema {

  static final String TYPE = "AVRO";

  private final Schema schema;

  /**
   * Package-private in this stub, while the library's AvroSchema has public constructors.
   */
  AvroSchema(Schema schema) {
    this.schema = schema;
  }

  public Schema rawSchema() {
    return schema;
  }

  @Override
  public String schemaType() {
    return TYPE;
  }

  @Override
  public String name() {
    return switch (schema.getType()) {
      case RECORD, ENUM, FIXED -> schema.getFullName();
      default -> null;
    };
  }

  @Override
  public String canonicalString() {
    return schema.toString();
  }
}
