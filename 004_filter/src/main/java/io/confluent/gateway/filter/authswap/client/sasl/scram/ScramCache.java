/*
 * Adapts a ScramCredentialProvider to Kafka's typed credential cache, pinning one SCRAM algorithm
 * per instance so every get and put goes to the provider under the username and that algorithm.
 */
package io.confluent.gateway.filter.authswap.client.sasl.scram;

import io.confluent.gateway.filter.authswap.secretstore.SecretStore;

import org.apache.kafka.common.security.authenticator.CredentialCache;
import org.apache.kafka.common.security.scram.ScramCredential;

/**
 * SCRAM credential cache for a single algorithm, backed by a shared ScramCredentialProvider.
 */
public class ScramCache extends CredentialCache.Cache<ScramCredential> {
    
    private final ScramCredentialProvider manager;
    private final ScramAlgorithm algorithm;
    
    public ScramCache(SecretStore<?> secretStore, ScramAlgorithm algorithm, Long ttlMillis) {
        super(ScramCredential.class);
        // Caches given an equal store and TTL get the same registered provider, so they share its
        // credentials and scheduler.
        this.manager = ScramCredentialProvider.getInstance(secretStore, ttlMillis);
        this.algorithm = algorithm;
    }
    
    @Override
    public ScramCredential get(String username) {
        return manager.getCredential(username, algorithm);
    }
    
    @Override
    public ScramCredential put(String username, ScramCredential credential) {
        manager.putCredential(username, algorithm, credential);
        return credential;
    }

    public void close() {
        // This shuts down the shared provider for every cache that uses it.
        manager.shutdown();
    }
}
