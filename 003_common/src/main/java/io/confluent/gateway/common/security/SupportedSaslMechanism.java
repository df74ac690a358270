/*
 * Lists the SASL mechanism names the gateway accepts and checks incoming names against them. The
 * exact check compares case-sensitively with the enum strings, while the is* helpers ignore case
 * and treat any SCRAM variant as SCRAM.
 */
package io.confluent.gateway.common.security;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum SupportedSaslMechanism {
  OAUTHBEARER("OAUTHBEARER"),
  PLAIN("PLAIN"),
  SCRAM("SCRAM");

  private final String mechanism;

  SupportedSaslMechanism(String mechanism) {
    this.mechanism = mechanism;
  }

  public String getMechanism() {
    return mechanism;
  }

  /**
   * Requires an exact, case-sensitive match with one of the three names, so "plain" or
   * "SCRAM-SHA-256" returns false here.
   */
  public static boolean isValidMechanism(String mechanism) {
    return mechanism != null &&
        Arrays.stream(SupportedSaslMechanism.values()).anyMatch(m -> m.mechanism.equals(mechanism));
  }

  public static List<String> all() {
    return Arrays.stream(SupportedSaslMechanism.values()).map(SupportedSaslMechanism::getMechanism).toList();
  }

  public static boolean isOauthBearer(String mechanism) {
    return OAUTHBEARER.mechanism.equalsIgnoreCase(mechanism);
  }

  public static boolean isPlain(String mechanism) {
    return PLAIN.mechanism.equalsIgnoreCase(mechanism);
  }

  /**
   * Prefix match after upper-casing in a fixed locale, so "scram-sha-512" counts as SCRAM; null
   * returns false.
   */
  public static boolean isScram(String mechanism) {
    return mechanism != null && mechanism.toUpperCase(Locale.ROOT).startsWith(SCRAM.mechanism);
  }

  public static boolean isSupported(String mechanism) {
    return isOauthBearer(mechanism) || isPlain(mechanism) || isScram(mechanism);
  }
}
