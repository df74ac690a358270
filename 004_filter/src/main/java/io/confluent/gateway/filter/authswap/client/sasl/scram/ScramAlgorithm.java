/*
 * Lists the two SCRAM hash variants, each paired with its SASL mechanism name string.
 */
package io.confluent.gateway.filter.authswap.client.sasl.scram;

import lombok.Getter;

@Getter
public enum ScramAlgorithm {
    SCRAM_SHA_256("SCRAM-SHA-256"),
    SCRAM_SHA_512("SCRAM-SHA-512");

    /**
     * Exposed through the Lombok-generated getMechanismName().
     */
    private final String mechanismName;

    ScramAlgorithm(String mechanismName) {
        this.mechanismName = mechanismName;
    }
}
