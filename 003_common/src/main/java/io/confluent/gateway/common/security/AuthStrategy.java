package io.confluent.gateway.common.security;

/**
 * Authentication strategy for cluster connections.
 *
 * <ul>
 *   <li>{@code passthrough}: the default</li>
 *   <li>{@code swap}</li>
 * </ul>
 */
public enum AuthStrategy {
  PASSTHROUGH,
  SWAP;

  /**
   * ClusterAuth falls back to this when auth is null. Changing it changes every config that omits
   * auth.
   */
  public static final AuthStrategy DEFAULT = PASSTHROUGH;

  public boolean isPassthrough() {
    return this == PASSTHROUGH;
  }

  public boolean isSwap() {
    return this == SWAP;
  }
}
