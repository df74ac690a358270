package io.confluent.gateway.config.exception;

/**
 * Exception thrown when the gateway configuration cannot be parsed.
 */
public class GatewayConfigParseException extends IllegalArgumentException {
    /**
     * Constructor with message.
     */
    public GatewayConfigParseException(String message) {
        // As a subclass of IllegalArgumentException, this is also caught by any handler catching
        // IllegalArgumentException.
        super(message);
    }

    /**
     * Constructor with message and cause.
     */
    public GatewayConfigParseException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with cause.
     */
    public GatewayConfigParseException(Throwable cause) {
        super(cause);
    }
}
