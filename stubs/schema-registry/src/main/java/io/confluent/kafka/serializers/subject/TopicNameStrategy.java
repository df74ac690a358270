// Stand-in for the serdes' topic subject strategy: "<topic>-key" or "<topic>-value".
package io.confluent.kafka.serializers.subject;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

/**
 * Appends "-key" or "-value" to the topic and ignores the schema.
 */
public class TopicNameStrategy implements SubjectNameStrategy {

  @Override
  public void configure(Map<String, ?> configs) {
  }

  @Override
  public String subjectName(String topic, boolean isKey, ParsedSchema schema) {
    return topic + (isKey ? "-key" : "-value");
  }
}
