// Stand-in for the serdes' schema id reader that takes the id from a header or from the payload prefix.
package io.confluent.kafka.serializers.schema.id;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

/**
 * A "__key_schema_id"/"__value_schema_id" header holds byte 1 and a 16-byte GUID, and then the
 * whole payload is the data. Without that header the payload starts with byte 0 and a 4-byte
 * big-endian schema id.
 */
public class DualSchemaIdDeserializer implements SchemaIdDeserializer {

  public static final String KEY_SCHEMA_ID_HEADER = "__key_schema_id";
  public static final String VALUE_SCHEMA_ID_HEADER = "__value_schema_id";
  public static final byte MAGIC_BYTE_ID = 0;
  public static final byte MAGIC_BYTE_GUID = 1;

  @Override
  public ByteBuffer deserialize(String topic, boolean isKey, Headers headers, byte[] payload, SchemaId schemaId) {
    Header header = headers == null ? null
        : headers.lastHeader(isKey ? KEY_SCHEMA_ID_HEADER : VALUE_SCHEMA_ID_HEADER);
    if (header != null && header.value() != null) {
      ByteBuffer value = ByteBuffer.wrap(header.value());
      if (value.remaining() != 17 || value.get() != MAGIC_BYTE_GUID) {
        throw new SerializationException("Invalid schema id header for topic " + topic);
      }
      schemaId.setGuid(new UUID(value.getLong(), value.getLong()));
      return ByteBuffer.wrap(payload);
    }
    ByteBuffer buffer = ByteBuffer.wrap(payload);
    if (buffer.remaining() < 5 || buffer.get() != MAGIC_BYTE_ID) {
      throw new SerializationException("Unknown magic byte in record of topic " + topic);
    }
    schemaId.setId(buffer.getInt());
    return buffer.slice();
  }
}
