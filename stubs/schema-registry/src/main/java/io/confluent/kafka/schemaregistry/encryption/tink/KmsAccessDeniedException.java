// Stand-in for the schema registry's KMS access-denied failure. Rules are not run here, so nothing throws it.
package io.confluent.kafka.schemaregistry.encryption.tink;

public class KmsAccessDeniedException extends RuntimeException {

  public KmsAccessDeniedException(String message, Throwable cause) {
    super(message, cause);
  }
}
