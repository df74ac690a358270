package io.confluent.gateway.app;

import java.time.Instant;

/**
 * The config id in force and when it was applied.
 */
record ConfigStatusSnapshot(String configId, Instant appliedAt) {

    static ConfigStatusSnapshot create(String configId) {
        return new ConfigStatusSnapshot(configId, Instant.now());
    }
}
