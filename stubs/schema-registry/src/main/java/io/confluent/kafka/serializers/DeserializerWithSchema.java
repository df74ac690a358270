// Stand-in for the serdes' deserializer that reads a value and tells its schema.
package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.serializers.schema.id.SchemaId;

import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.common.header.Headers;

public interface DeserializerWithSchema<T> {

  void configure(Map<String, ?> configs, boolean isKey);

  /**
   * Reads a value in the registry's wire format; schemaLookup gives the schema of the id read from
   * the record. Throws SerializationException when the data does not match the schema.
   */
  Result<T> deserializeWithSchema(String topic, Headers headers, byte[] data,
      Function<SchemaId, ParsedSchema> schemaLookup);

  void close();

  /** A value read with its schema. */
  final class Result<T> {
    private final T value;

    public Result(T value) {
      this.value = value;
    }

    public T getValue() {
      return value;
    }
  }
}
