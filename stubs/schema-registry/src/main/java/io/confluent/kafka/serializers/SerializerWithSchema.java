// Stand-in for the serdes' serializer that writes a value with a given registered schema.
package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.Map;

import org.apache.kafka.common.header.Headers;

public interface SerializerWithSchema<T> {

  void configure(Map<String, ?> configs, boolean isKey);

  /** The value in the registry's wire format; the schema must be registered under the subject. */
  byte[] serialize(String topic, Headers headers, T data, ParsedSchema schema);

  void close();
}
