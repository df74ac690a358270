// Stand-in for the schema registry's rule failure. Rules are not run here, so nothing throws it.
package io.confluent.kafka.schemaregistry.rules;

public class RuleException extends Exception {

  public RuleException(String message, Throwable cause) {
    super(message, cause);
  }
}
