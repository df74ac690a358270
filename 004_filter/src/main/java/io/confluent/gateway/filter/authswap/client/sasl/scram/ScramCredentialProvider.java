package io.confluent.gateway.filter.authswap.client.sasl.scram;

import io.confluent.gateway.filter.authswap.secretstore.SecretStore;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.common.security.scram.ScramCredential;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe SCRAM credential manager that loads credentials from a Secret Store and evicts them after a TTL.
 */
public class ScramCredentialProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScramCredentialProvider.class);

    // Thread-safe registry of instances
    private static final ConcurrentMap<CacheKey, ScramCredentialProvider> instances = new ConcurrentHashMap<>();

    /**
     * The leading dash makes username + SCRAM_SHA_256 match the key getCredential builds as
     * username + "-" + mechanism name, as long as that name is "SCRAM-SHA-256".
     */
    public static final String SCRAM_SHA_256 = "-" +  "SCRAM-SHA-256";

    public static final String SCRAM_SHA_512 = "-" +  "SCRAM-SHA-512";
    
    // Tracks in-flight user loads, separately from the credential storage
    private final ConcurrentMap<String, CompletableFuture<Void>> userLoadCache = new ConcurrentHashMap<>();
    
    /**
     * Keyed by username, a dash and the mechanism name. Loaded entries are evicted after
     * ttlMillis; entries from putCredential get no eviction task of their own.
     */
    private final ConcurrentMap<String, ScramCredential> credentialCache = new ConcurrentHashMap<>();
    
    private final SecretStore<?> secretStore;
    /**
     * A single thread runs every eviction task for this provider.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final long ttlMillis;        // eviction delay for credentials loaded from the Secret Store

    /**
     * Cache key composed of the SecretStore and TTL values
     */
    private static class CacheKey {
        private final SecretStore<?> secretStore;
        private final long ttlMillis;

        public CacheKey(SecretStore<?> secretStore, long ttlMillis) {
            this.secretStore = secretStore;
            this.ttlMillis = ttlMillis;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheKey cacheKey = (CacheKey) o;
            // Store identity comes from the store's own equals, so two equal stores with the same
            // TTL share one provider.
            return ttlMillis == cacheKey.ttlMillis &&
                    Objects.equals(secretStore, cacheKey.secretStore);
        }

        @Override
        public int hashCode() {
            return Objects.hash(secretStore, ttlMillis);
        }

        @Override
        public String toString() {
            return "CacheKey{" +
                    "store=" + secretStore.getClass().getSimpleName() +
                    ", ttl=" + ttlMillis + "ms" +
                    '}';
        }
    }

    private ScramCredentialProvider(SecretStore<?> secretStore, long ttlMillis) {
        this.secretStore = secretStore;
        this.ttlMillis = ttlMillis;
    }

    /**
     * Gets or creates an instance from a thread-safe registry
     */
    public static synchronized ScramCredentialProvider getInstance(SecretStore<?> secretStore,
                                                             Long ttlMillis){
        // ttlMillis must not be null, since unboxing it into CacheKey's long throws
        // NullPointerException.
        CacheKey key = new CacheKey(secretStore, ttlMillis);
        // computeIfAbsent makes repeated calls with an equal key return the same instance until
        // shutdown removes it.
        return instances.computeIfAbsent(key, k -> new ScramCredentialProvider(k.secretStore, k.ttlMillis));
    }
    
    /**
     * Gets the number of active instances
     */
    static int instancesCount() {
        return instances.size();
    }
    
    /**
     * Cleans up all instances
     */
    static void clearInstances() {
        instances.clear();
    }
    
    /**
     * Gets a SCRAM credential from the cache or loads it from the Secret Store if necessary.
     */
    public ScramCredential getCredential(String username, ScramAlgorithm algorithm) {
        // Create effective key including algorithm
        String resultCacheKey = username + "-" + algorithm.getMechanismName();
        
        // First check if we already have this specific credential cached
        ScramCredential cached = credentialCache.get(resultCacheKey);
        if (cached != null) {
            return cached;
        }
        
        // Start or get the user loading future - tracked separately from credentials
        CompletableFuture<Void> userLoadFuture = userLoadCache.computeIfAbsent(username, this::loadCredentialsAsync);
        
        try {
            // Waits at most 5 seconds. The loader removes its own entry from userLoadCache when it
            // finishes, so a later miss starts a fresh Secret Store read. Load errors are logged
            // inside the task, so the future still completes normally and this returns null when
            // no credential was cached for this algorithm.
            userLoadFuture.get(5, TimeUnit.SECONDS);
            // Read our credential after loading has completed
            return credentialCache.get(resultCacheKey);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before cleanup so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            // Remove this future from cache since it failed
            userLoadFuture.cancel(true);
            // The two-argument remove drops the entry only while it is still this future, leaving
            // a newer load in place.
            userLoadCache.remove(username, userLoadFuture);
            LOGGER.warn("Interrupted while loading credentials for user: {}", username);
            return null;
        } catch (ExecutionException | TimeoutException | CancellationException e) {
            // Remove this future from cache since it failed
            userLoadFuture.cancel(true);
            userLoadCache.remove(username, userLoadFuture);
            LOGGER.warn("Timeout loading credentials for user: {}", username);
            return null;
        }
    }

    /**
     * No eviction is scheduled here, so the entry stays until shutdown unless a TTL task for the
     * same key removes it.
     */
    public void putCredential(String username, ScramAlgorithm algorithm, ScramCredential scramCredential) {
        LOGGER.info("Storing SCRAM credential for key: {}, of type: {}", username, algorithm.getMechanismName());
        String resultCacheKey = username + "-" + algorithm.getMechanismName();
        credentialCache.put(resultCacheKey, scramCredential);
    }

    private CompletableFuture<Void> loadCredentialsAsync(String username){
        CompletableFuture<Void> load = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> {
                    try {
                        LOGGER.info("Loading SCRAM credentials for {} from Secret Store", username);
                        // The secret is read under "SCRAM_" plus the username. An empty or
                        // unparsable secret yields both credentials null, so nothing is cached.
                        final ScramUtils.CombinedScramCredentials combinedScramCredentials = ScramUtils.
                                parseScramCredentialsFromJson(secretStore.getJsonSecret("SCRAM_" + username));
                        if (combinedScramCredentials.sha256() != null) {
                            putAndScheduleEviction(username + SCRAM_SHA_256, combinedScramCredentials.sha256());
                        }
                        if (combinedScramCredentials.sha512() != null) {
                            putAndScheduleEviction(username + SCRAM_SHA_512, combinedScramCredentials.sha512());
                        }
                        
                        LOGGER.debug("Successfully loaded SCRAM credentials for user: {}", username);
                    } catch (Exception e) {
                        // Swallowed so the future completes normally; getCredential only sees that
                        // no credential was cached.
                        LOGGER.warn("Failed to load SCRAM credentials for user: {}, credentials will not be available", username, e);
                    } finally {
                        // Once the loading attempt is complete (successful or not),
                        // remove it from the user loading registry, unless a newer load took its place
                        userLoadCache.remove(username, load);
                        load.complete(null);
                    }
                });
        return load;
    }

    private void putAndScheduleEviction(String key, ScramCredential scramCredential) {
        credentialCache.put(key, scramCredential);
        scheduleEviction(key);
    }
    
    /**
     * Schedules eviction of a key from the credentials cache after TTL expires
     */
    private void scheduleEviction(String key) {
        // Removes whatever is stored under the key when the TTL expires.
        scheduler.schedule(() -> {
            ScramCredential removed = credentialCache.remove(key);
            if (removed != null) {
                LOGGER.info("Evicted expired credential for key: {}", key);
            }
        }, ttlMillis, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Graceful shutdown of the cache with proper cleanup
     */
    public void shutdown() {
        // Clean up the static registry first for this instance
        instances.values().remove(this);
        
        // Then handle other resources
        scheduler.shutdown();
        // The registry entry is already gone, so a later getInstance with the same store and TTL
        // builds a new provider. Pending delayed evictions keep the scheduler alive after
        // shutdown, so the 1 second wait can end in shutdownNow, which drops them.
        try {
            if (!scheduler.awaitTermination(1, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        // Clear caches for safety
        userLoadCache.clear();
        credentialCache.clear();
    }
}
