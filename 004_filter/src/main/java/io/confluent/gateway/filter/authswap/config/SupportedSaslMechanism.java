/*
 * Lists the SASL mechanism names that config accepts and checks a configured string against them
 * by exact match; the list of names also feeds the error text when a check fails.
 */
package io.confluent.gateway.filter.authswap.config;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public enum SupportedSaslMechanism {
    OAUTHBEARER("OAUTHBEARER"),
    PLAIN("PLAIN"),
    SCRAM("SCRAM");
    
    private final String mechanism;
    
    SupportedSaslMechanism(String mechanism) {
        this.mechanism = mechanism;
    }
    
    public static boolean isValidMechanism(String mechanism) {
        // A null name yields false; otherwise matching is case-sensitive, so "plain" is rejected
        // while "PLAIN" passes.
        return Optional.ofNullable(mechanism)
                .map(m -> Arrays.stream(SupportedSaslMechanism.values())
                    .anyMatch(supported -> StringUtils.equals(supported.mechanism, m)))
                .orElse(false);
    }
    
    /**
     * Names come back in declaration order: OAUTHBEARER, PLAIN, SCRAM.
     */
    public static List<String> all() {
        return Arrays.stream(SupportedSaslMechanism.values())
                .map(SupportedSaslMechanism::getMechanism)
                .toList();
    }

    public String getMechanism() {
        return mechanism;
    }

}
