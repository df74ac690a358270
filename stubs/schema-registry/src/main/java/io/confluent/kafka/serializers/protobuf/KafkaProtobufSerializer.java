// Stand-in for the registry-aware Protobuf serializer: message indexes, then the message bytes.
package io.confluent.kafka.serializers.protobuf;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.AbstractSchemaSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/** Takes an IndexedMessage, or any protobuf message as the first message of the schema. */
public class KafkaProtobufSerializer extends AbstractSchemaSerializer {

  public KafkaProtobufSerializer(SchemaRegistryClient client) {
    super(client);
  }

  @Override
  protected byte[] encode(Object data, ParsedSchema schema) throws IOException {
    IndexedMessage indexed = data instanceof IndexedMessage m ? m : new IndexedMessage(List.of(0), (MessageLite) data);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CodedOutputStream coded = CodedOutputStream.newInstance(out);
    // [0] is written as a single 0; otherwise the count, then each index (zigzag varints).
    if (indexed.indexes().equals(List.of(0))) {
      coded.writeSInt32NoTag(0);
    } else {
      coded.writeSInt32NoTag(indexed.indexes().size());
      for (int index : indexed.indexes()) {
        coded.writeSInt32NoTag(index);
      }
    }
    indexed.message().writeTo(coded);
    coded.flush();
    return out.toByteArray();
  }
}
