// Stand-in for the serdes' subject name strategy: names the registry subject of a topic's keys or values.
package io.confluent.kafka.serializers.subject.strategy;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import org.apache.kafka.common.Configurable;

public interface SubjectNameStrategy extends Configurable {

  String subjectName(String topic, boolean isKey, ParsedSchema schema);

  /** True when subjectName needs the schema. */
  default boolean usesSchema() {
    return false;
  }
}
