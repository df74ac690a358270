// Stand-in for the registry-aware Protobuf deserializer (message indexes, then protobuf wire data).
package io.confluent.kafka.serializers.protobuf;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Empty;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;
import io.confluent.kafka.serializers.AbstractSchemaDeserializer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.common.errors.SerializationException;

/**
 * Values are read as IndexedMessage holding a DynamicMessage. The .proto is not compiled, so the
 * message is checked as protobuf wire data and its fields are kept as unknown fields.
 */
public class KafkaProtobufDeserializer extends AbstractSchemaDeserializer {

  public KafkaProtobufDeserializer(SchemaRegistryClient client) {
    super(client, "PROTOBUF");
  }

  @Override
  protected Object decode(ParsedSchema schema, ByteBuffer payload) throws IOException {
    CodedInputStream in = CodedInputStream.newInstance(payload);
    int count = in.readSInt32();
    List<Integer> indexes = new ArrayList<>();
    if (count == 0) {
      indexes.add(0);
    }
    for (int i = 0; i < count; i++) {
      indexes.add(in.readSInt32());
    }
    if (count < 0 || indexes.get(0) < 0 || indexes.get(0) >= ((ProtobufSchema) schema).messageCount()) {
      throw new SerializationException("Protobuf message indexes " + indexes + " do not match the schema");
    }
    return new IndexedMessage(indexes, DynamicMessage.parseFrom(Empty.getDescriptor(), in));
  }
}
