// Stand-in for the schema registry's schema provider: parses schema text of one type.
package io.confluent.kafka.schemaregistry;

public interface SchemaProvider {

  String schemaType();

  /** Throws IllegalArgumentException when the text is not a valid schema of this type. */
  ParsedSchema parseSchema(String schemaString);
}
