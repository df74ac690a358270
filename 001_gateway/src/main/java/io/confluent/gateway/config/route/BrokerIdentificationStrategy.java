package io.confluent.gateway.config.route;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import lombok.Builder;

/**
 * Broker identification strategy.
 *
 * @param type    The type of strategy to use for broker identification (i.e, how a request from
 *                the proxy to a specific broker id is identified.
 * @param pattern The pattern to use. Required for HOST strategy.
 */
@Builder
public record BrokerIdentificationStrategy(
    StrategyType type,
    String pattern
) {
  /**
   * Default.
   */
  public static final BrokerIdentificationStrategy DEFAULT
      = BrokerIdentificationStrategy.builder().type(StrategyType.PORT).build();

  /**
   * Compact constructor.
   */
  public BrokerIdentificationStrategy {
    // A missing type falls back to StrategyType.DEFAULT before the HOST check runs.
    if (type == null) {
      type = StrategyType.DEFAULT;
    }

    // Only HOST needs a non-blank pattern. Other types accept any pattern, including null.
    if (type == StrategyType.HOST && (pattern == null || pattern.isBlank())) {
      throw new GatewayConfigParseException("Pattern must be provided for HOST strategy");
    }
  }

  /**
   * Whether the port strategy is in use.
   *
   * @return The asserted mode.
   */
  public boolean isPortStrategy() {
    // Type is never null here because the constructor replaces null.
    return type == StrategyType.PORT;
  }

  /**
   * Whether the host strategy is in use.
   *
   * @return The asserted mode.
   */
  public boolean isHostStrategy() {
    return type == StrategyType.HOST;
  }
}
