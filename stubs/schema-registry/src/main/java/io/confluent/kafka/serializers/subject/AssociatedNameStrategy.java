// Stand-in for the serdes' associated subject strategy (the subject the registry associates with a topic).
package io.confluent.kafka.serializers.subject;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.io.IOException;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;

/** The registry's associated subject for the topic's keys or values, else "<topic>-key"/"<topic>-value". */
public class AssociatedNameStrategy implements SubjectNameStrategy {

  private final TopicNameStrategy fallback = new TopicNameStrategy();
  private SchemaRegistryClient client;

  @Override
  public void configure(Map<String, ?> configs) {
  }

  public void setSchemaRegistryClient(SchemaRegistryClient client) {
    this.client = client;
  }

  @Override
  public String subjectName(String topic, boolean isKey, ParsedSchema schema) {
    try {
      String subject = client.getAssociatedSubject(topic, isKey);
      return subject != null ? subject : fallback.subjectName(topic, isKey, schema);
    } catch (IOException | RestClientException e) {
      throw new SerializationException("Failed to get the subject associated with topic " + topic, e);
    }
  }
}
