// Stand-in for the serdes' schema id reader.
package io.confluent.kafka.serializers.schema.id;

import java.nio.ByteBuffer;

import org.apache.kafka.common.header.Headers;

public interface SchemaIdDeserializer {

  /**
   * Fills schemaId from the record and returns the payload after the id. Throws
   * SerializationException when the record carries no id.
   */
  ByteBuffer deserialize(String topic, boolean isKey, Headers headers, byte[] payload, SchemaId schemaId);
}
