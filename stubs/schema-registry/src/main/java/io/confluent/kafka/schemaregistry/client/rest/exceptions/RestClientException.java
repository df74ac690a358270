// Stand-in for the schema-registry client's exception for an error answer from the registry.
package io.confluent.kafka.schemaregistry.client.rest.exceptions;

public class RestClientException extends Exception {

  private final int status;

  public RestClientException(String message, int status, int errorCode) {
    super(message + "; error code: " + errorCode);
    this.status = status;
  }

  /** The HTTP status of the answer. */
  public int getStatus() {
    return status;
  }
}
