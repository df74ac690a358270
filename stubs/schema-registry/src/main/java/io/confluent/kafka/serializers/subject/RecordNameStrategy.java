// Stand-in for the serdes' record subject strategy: the schema's record or message name.
package io.confluent.kafka.serializers.subject;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;

/**
 * Uses the schema's name as the subject; a null schema gives null, and a nameless one throws.
 */
public class RecordNameStrategy implements SubjectNameStrategy {

  @Override
  public void configure(Map<String, ?> configs) {
  }

  @Override
  public String subjectName(String topic, boolean isKey, ParsedSchema schema) {
    if (schema == null) {
      return null;
    }
    String name = schema.name();
    if (name == null) {
      throw new SerializationException("A " + schema.schemaType() + " schema without a record name has no subject");
    }
    return name;
  }

  @Override
  public boolean usesSchema() {
    return true;
  }
}
