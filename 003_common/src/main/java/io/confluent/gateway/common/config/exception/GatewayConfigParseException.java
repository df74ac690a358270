/*
 * Unchecked exception for configuration that cannot be parsed; since it extends
 * IllegalArgumentException, handlers for that type also catch it.
 */
package io.confluent.gateway.common.config.exception;

public class GatewayConfigParseException extends IllegalArgumentException {

  public GatewayConfigParseException(final String message) {
    super(message);
  }

  public GatewayConfigParseException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public GatewayConfigParseException(final Throwable cause) {
    super(cause);
  }
}
