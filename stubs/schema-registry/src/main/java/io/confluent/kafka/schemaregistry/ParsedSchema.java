// Stand-in for the schema registry's parsed schema (a registered schema parsed by its provider).
package io.confluent.kafka.schemaregistry;

public interface ParsedSchema {

  /** AVRO, JSON or PROTOBUF. */
  String schemaType();

  /** The record or message name that the record-name subject strategies use, or null. */
  String name();

  /** The schema text the registry compares when it looks a schema up under a subject. */
  String canonicalString();
}
