/*
 * Builds one SCRAM credential cache per hash algorithm over the same secret store and TTL. It can
 * seed both caches with credentials derived from a configured admin password. It then registers a
 * Kafka SCRAM server callback handler for each mechanism name in the caller's map, and returns
 * both caches so the caller can close them later.
 */
package io.confluent.gateway.filter.authswap.client.sasl.scram;

import io.confluent.gateway.common.security.ScramServerConfig;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;

import java.util.Map;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.scram.internals.ScramServerCallbackHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScramValidatorInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScramValidatorInitializer.class);

    private ScramValidatorInitializer() {}

    public record ScramCaches(ScramCache sha256, ScramCache sha512) {}

    public static ScramCaches initialize(SecretStore<?> secretStore,
                                        ScramServerConfig scramConfig,
                                        Map<String, AuthenticateCallbackHandler> validatorCallbackHandlerMap) {
        // Both caches pass the same store and TTL, so they resolve to one shared provider, and
        // closing either one shuts it down for both.
        final ScramCache scramCacheSha256 = new ScramCache(secretStore,
                ScramAlgorithm.SCRAM_SHA_256, scramConfig.scramCredentialsTtlMs());

        final ScramCache scramCacheSha512 = new ScramCache(secretStore,
                ScramAlgorithm.SCRAM_SHA_512, scramConfig.scramCredentialsTtlMs());

        if (scramConfig.admin() != null) {
            final String adminUsername = scramConfig.admin().username();
            String adminPassword = scramConfig.admin().password();
            // A missing or empty admin username or password fails plugin setup instead of seeding
            // a credential.
            if (adminUsername == null || adminUsername.isEmpty() || adminPassword == null || adminPassword.isEmpty()) {
                throw new PluginConfigurationException("Admin for scram credentials management not initialized properly");
            }
            // Both credentials are generated at 4096 iterations, and the puts below schedule no
            // eviction for them.
            final ScramUtils.CombinedScramCredentials combined =
                    ScramUtils.generateScramCredential(adminPassword);
            scramCacheSha256.put(adminUsername, combined.sha256());
            scramCacheSha512.put(adminUsername, combined.sha512());
            LOGGER.info("Preloaded SCRAM credentials for admin user: {}", adminUsername);
        }

        // Any handler already in the map under these mechanism names is replaced.
        validatorCallbackHandlerMap.put(ScramAlgorithm.SCRAM_SHA_256.getMechanismName(),
                new ScramServerCallbackHandler(scramCacheSha256, null));
        validatorCallbackHandlerMap.put(ScramAlgorithm.SCRAM_SHA_512.getMechanismName(),
                new ScramServerCallbackHandler(scramCacheSha512, null));

        return new ScramCaches(scramCacheSha256, scramCacheSha512);
    }
}
