/*
 * Reads nested config maps and returns null or false, without throwing, when a level is missing or
 * has the wrong type; it also derives router names.
 */
package io.confluent.gateway.configadapter.util;

import io.confluent.gateway.common.security.SupportedSaslMechanism;
import io.confluent.gateway.configadapter.constants.ConfigurationConstants;

import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

public final class ConfigUtil {
  /**
   * True only when "clusterAuth" is a map whose "none" entry is non-null; a null or empty config
   * gives false.
   */
  public static boolean isNoneClusterAuth(Map<String, Object> swapConfig) {
    if (ObjectUtils.isEmpty(swapConfig)) return false;
    var clusterAuthObj = swapConfig.get("clusterAuth");
    if (clusterAuthObj instanceof Map<?, ?> clusterAuth) {
      return clusterAuth.get("none") != null;
    }
    return false;
  }

  /**
   * Walks clientAuth, then sasl, then scram; the mechanism must be a String that
   * SupportedSaslMechanism.isScram accepts.
   */
  public static Map<String, Object> getScramServerConfig(Map<String, Object> swapConfig) {
    if (ObjectUtils.isEmpty(swapConfig)) return null;
    var clientAuthObj = swapConfig.get("clientAuth");
    if (clientAuthObj instanceof Map<?, ?> clientAuth) {
      var saslObj = clientAuth.get("sasl");
      if (saslObj instanceof Map<?, ?> sasl) {
        if (sasl.get("mechanism") instanceof String mechanism && SupportedSaslMechanism.isScram(mechanism)) {
          var scramObj = sasl.get("scram");
          if (scramObj instanceof Map<?, ?> scram) {
            return (Map<String, Object>) scram;
          }
        }
      }
    }
    return null;
  }

  /**
   * String concatenation turns a null route name into "null-router" instead of throwing.
   */
  public static String routerName(String routeName) {
    return routeName + ConfigurationConstants.ROUTER_NAME_SUFFIX;
  }
}
