package io.confluent.gateway.config.route;

public enum StrategyType {
    /**
     * Used to route ALL traffic received at the gateway's
     * advertised broker port to a single broker.
     */
    PORT,
    /**
     * Used to route traffic received at an advertised address
     * to a broker using a provided host name pattern
     */
    HOST;

    /**
     * BrokerIdentificationStrategy falls back to this when no type is given.
     */
    public static final StrategyType DEFAULT = PORT;
}
