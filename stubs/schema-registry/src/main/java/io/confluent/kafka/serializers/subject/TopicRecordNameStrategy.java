// Stand-in for the serdes' topic-record subject strategy: "<topic>-<record name>".
package io.confluent.kafka.serializers.subject;

import io.confluent.kafka.schemaregistry.ParsedSchema;

public class TopicRecordNameStrategy extends RecordNameStrategy {

  @Override
  public String subjectName(String topic, boolean isKey, ParsedSchema schema) {
    String name = super.subjectName(topic, isKey, schema);
    return name == null ? null : topic + "-" + name;
  }
}
