package io.confluent.gateway.common.schemavalidation;

/**
 * Action to take when schema validation fails.
 */
public enum ActionOnFailure {

  /**
   * Log the validation failure and forward the record.
   */
  LOG_AND_FORWARD,

  /**
   * Reject the request.
   */
  REJECT
}
