// Stand-in for the registry-aware Avro serializer (org.apache.avro binary encoding).
package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;

public class KafkaAvroSerializer extends AbstractSchemaSerializer {

  public KafkaAvroSerializer(SchemaRegistryClient client) {
    super(client);
  }

  @Override
  protected byte[] encode(Object data, ParsedSchema schema) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    BinaryEncoder encoder = EncoderFactory.get().directBinaryEncoder(out, null);
    // A generic writer is always used here, unlike Confluent's serializer, which picks a specific
    // writer for SpecificRecord values.
    new GenericDatumWriter<>(((AvroSchema) schema).rawSchema()).write(data, encoder);
    encoder.flush();
    return out.toByteArray();
  }
}
