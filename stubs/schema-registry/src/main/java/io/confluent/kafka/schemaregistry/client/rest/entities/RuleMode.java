// Stand-in for the schema registry's rule mode: whether records are being written or read.
package io.confluent.kafka.schemaregistry.client.rest.entities;

public enum RuleMode {
  WRITE,
  READ
}
