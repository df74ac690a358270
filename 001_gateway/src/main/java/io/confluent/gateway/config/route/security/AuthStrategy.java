package io.confluent.gateway.config.route.security;

/**
 * AuthStrategy enumerates the possible options for how
 * a gateway may handle authorization/authentication for a
 * route.
 */
public enum AuthStrategy {
    /**
     * Tells the gateway to pass client credentials through unchanged.
     */
    PASSTHROUGH,
    /**
     * Tells the gateway to replace client credentials with the ones given in the
     * swap configuration, which must then be provided.
     */
    SWAP;

    /**
     * RouteSecurity applies this when auth is null, so a route without an auth setting passes
     * client credentials through.
     */
    public static final AuthStrategy DEFAULT = PASSTHROUGH;

    public boolean isPassthrough() {
        return this == PASSTHROUGH;
    }

    public boolean isSwap() {
        return this == SWAP;
    }
}
