package io.confluent.gateway.config.route;

/**
 * A route mode -- static or dynamic
 */
public enum RouteMode {
  STATIC,
  DYNAMIC;

  /**
   * This matches Route.isStatic, which treats any non-DYNAMIC mode as static.
   */
  public static final RouteMode DEFAULT = STATIC;
}
