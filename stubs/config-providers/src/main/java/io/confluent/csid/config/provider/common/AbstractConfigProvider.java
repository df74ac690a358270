// Stand-in for the common base of the secret-store config providers: a Kafka ConfigProvider over named secrets.
package io.confluent.csid.config.provider.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.config.ConfigData;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.provider.ConfigProvider;

/**
 * Secrets of type S are named by their path. The in-memory stores keep them for the life of the
 * process, shared by every provider of the same kind configured with the same location.
 */
public abstract class AbstractConfigProvider<S> implements ConfigProvider {

    private static final Map<String, Map<String, ?>> STORES = new ConcurrentHashMap<>();

    private final String locationKey;
    private Map<String, S> secrets;

    protected AbstractConfigProvider(String locationKey) {
        this.locationKey = locationKey;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void configure(Map<String, ?> configs) {
        secrets = (Map<String, S>) STORES.computeIfAbsent(
            getClass().getName() + "@" + configs.get(locationKey), location -> new ConcurrentHashMap<String, S>());
    }

    @Override
    public ConfigData get(String path) {
        return get(path, Set.of());
    }

    /** All keys of the secret at path, or only the given ones; empty when there is no such secret. */
    @Override
    public ConfigData get(String path, Set<String> keys) {
        S secret = read(path);
        Map<String, String> data = secret == null ? new HashMap<>() : new HashMap<>(fields(path, secret));
        if (!keys.isEmpty()) {
            data.keySet().retainAll(keys);
        }
        return new ConfigData(data);
    }

    protected S read(String path) {
        return secrets.get(path);
    }

    /** The key/value pairs that a secret gives: by default its one value, under the secret's own name. */
    protected Map<String, String> fields(String path, S secret) {
        return Map.of(path, String.valueOf(secret));
    }

    /** The secret that a written value becomes: by default the value itself. */
    @SuppressWarnings("unchecked")
    protected S toSecret(String value) {
        return (S) value;
    }

    public void createSecret(String path, String value) {
        if (secrets.putIfAbsent(path, toSecret(value)) != null) {
            throw new ConfigException("Secret already exists: " + path);
        }
    }

    public void updateSecret(String path, String value) {
        if (secrets.replace(path, toSecret(value)) == null) {
            throw new ConfigException("No such secret: " + path);
        }
    }

    public void deleteSecret(String path) {
        if (secrets.remove(path) == null) {
            throw new ConfigException("No such secret: " + path);
        }
    }

    @Override
    public void close() {
    }
}
