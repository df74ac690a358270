// Stand-in for the registry-aware Avro deserializer (org.apache.avro generic reader).
package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.common.errors.SerializationException;

public class KafkaAvroDeserializer extends AbstractSchemaDeserializer {

  public KafkaAvroDeserializer(SchemaRegistryClient client) {
    super(client, "AVRO");
  }

  /** Reads a generic datum; bytes left over after it make the data invalid. */
  @Override
  protected Object decode(ParsedSchema schema, ByteBuffer payload) throws IOException {
    BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(
        payload.array(), payload.arrayOffset() + payload.position(), payload.remaining(), null);
    Object value = new GenericDatumReader<>(((AvroSchema) schema).rawSchema()).read(null, decoder);
    // Bytes left after the datum throw in this stub, unlike Confluent's Avro deserializer, which
    // ignores them.
    if (!decoder.isEnd()) {
      throw new SerializationException("Avro data is longer than its schema");
    }
    return value;
  }
}
