package io.confluent.gateway.app;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread-safe holder for the most recent {@link ConfigStatusSnapshot}.
 *
 * <p>{@link #update(String)} is called on each successful hot-reload.
 */
class ConfigStatusHolder {

    /**
     * Each update swaps in a whole new snapshot, so readers never see a half-updated status.
     */
    private final AtomicReference<ConfigStatusSnapshot> current;

    ConfigStatusHolder(String initialConfigId) {
        this.current = new AtomicReference<>(ConfigStatusSnapshot.create(initialConfigId));
    }

    void update(String configId) {
        current.set(ConfigStatusSnapshot.create(configId));
    }

    ConfigStatusSnapshot current() {
        return current.get();
    }
}
