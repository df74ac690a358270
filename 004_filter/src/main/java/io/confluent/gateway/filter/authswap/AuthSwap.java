/*
 * Builds the shared setup for a proxy filter that checks client credentials and logs the gateway
 * in to the Kafka cluster with its own credentials, then creates one AuthSwapFilter per call from
 * that setup. initialize validates the client and cluster auth settings and creates a secret store
 * unless cluster auth is NONE. It also registers the SASL providers, loads the cluster login
 * callback handler, and builds the client-side validators: SCRAM caches or a handler loaded by
 * class name. When a JAAS file is configured, it starts a watcher that reconfigures the validators
 * when that file changes. Everything created is kept in instance fields so that close can release
 * it, which means initialize must run before createFilter and close.
 */
package io.confluent.gateway.filter.authswap;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.secretprovider.SecretStoreConfig;
import io.confluent.gateway.common.security.ClientAuth;
import io.confluent.gateway.common.security.ClusterAuth;
import io.confluent.gateway.common.security.ScramServerConfig;
import io.confluent.gateway.common.security.SupportedSaslMechanism;
import io.confluent.gateway.common.util.FileWatcher;
import io.confluent.gateway.filter.authswap.client.sasl.scram.ScramCache;
import io.confluent.gateway.filter.authswap.client.sasl.scram.ScramValidatorInitializer;
import io.confluent.gateway.filter.authswap.config.AuthSwapFilterConfig;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;
import io.confluent.gateway.filter.authswap.secretstore.SecretStoreFactory;
import io.confluent.gateway.filter.authswap.utils.LoginUtil;
import io.kroxylicious.proxy.filter.FilterFactory;
import io.kroxylicious.proxy.filter.FilterFactoryContext;
import io.kroxylicious.proxy.plugin.Plugin;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;
import io.kroxylicious.proxy.plugin.Plugins;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.internals.OAuthBearerSaslClientProvider;
import org.apache.kafka.common.security.oauthbearer.internals.OAuthBearerSaslServerProvider;
import org.apache.kafka.common.security.plain.internals.PlainSaslServerProvider;
import org.apache.kafka.common.security.scram.internals.ScramSaslServerProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kroxylicious Gateway Filter plugin implementation for authentication swap.
 *
 * <p>This filter implements bidirectional authentication translation between clients and Kafka
 * clusters:
 *
 * <ul>
 *   <li>Client Interception: Validates incoming client credentials (SASL PLAIN, OAUTHBEARER, SCRAM)
 *   <li>Cluster Authentication: Sends translated credentials to Kafka cluster using configured
 *       LoginModule
 * </ul>
 */
@Plugin(configType = AuthSwap.Config.class)
public class AuthSwap implements FilterFactory<AuthSwap.Config, AuthSwapFilterConfig> {

  private static final Logger LOGGER = LoggerFactory.getLogger(AuthSwap.class);
  /**
   * Keyed by SASL mechanism name and null when client auth has no SASL section; holds one entry
   * for non-SCRAM mechanisms, while for SCRAM ScramValidatorInitializer fills it.
   */
  private Map<String, AuthenticateCallbackHandler> validatorCallbackHandlerMap;
  private FileWatcher jaasConfigFileWatcher;
  /**
   * Volatile so the value set in initialize is visible to whichever thread runs the JAAS change
   * callback, which reads this field.
   */
  private volatile ClientAuth clientAuth;
  private SecretStore<?> secretStore;
  /**
   * Set only when the SCRAM config names its own secret store; close compares it with secretStore
   * so a shared store is not closed twice.
   */
  private SecretStore<?> scramCredentialsSecretStore;
  private AuthenticateCallbackHandler loginCallbackHandler;
  private ScramCache scramCacheSha256;
  private ScramCache scramCacheSha512;

  /**
   * Server-side providers keyed by mechanism name; every SCRAM variant is looked up under the
   * single SCRAM key, see initializeSaslClientAuth.
   */
  private static final Map<String, Runnable> SERVER_PROVIDER_INITIALIZERS = Map.of(
      SupportedSaslMechanism.OAUTHBEARER.getMechanism(),
      OAuthBearerSaslServerProvider::initialize,
      SupportedSaslMechanism.PLAIN.getMechanism(),
      PlainSaslServerProvider::initialize,
      SupportedSaslMechanism.SCRAM.getMechanism(),
      ScramSaslServerProvider::initialize);

  /**
   * Client-side providers for the cluster login; the PLAIN entry is deliberately a no-op, so only
   * OAUTHBEARER registers a provider here.
   */
  private static final Map<String, Runnable> CLIENT_PROVIDER_INITIALIZERS = Map.of(
      SupportedSaslMechanism.OAUTHBEARER.getMechanism(),
      OAuthBearerSaslClientProvider::initialize,
      SupportedSaslMechanism.PLAIN.getMechanism(),
      () -> {
      });

  @Override
  public AuthSwapFilterConfig initialize(FilterFactoryContext context, Config config)
      throws PluginConfigurationException {
    Plugins.requireConfig(this, config);
    clientAuth = config.clientAuth();
    ClusterAuth clusterAuth = config.clusterAuth();

    // Cluster SASL settings are checked before anything that needs closing is created, so a
    // failure here leaves nothing behind.
    if (clusterAuth.sasl() != null) {
      clusterAuth.sasl().validate();
    }

    // Validate that both ClientAuth and ClusterAuth cannot be NONE simultaneously
    if (clientAuth.none() != null && clusterAuth.none() != null) {
      throw new PluginConfigurationException(
          "Invalid auth swap config: Both client and cluster authentication cannot be NONE. "
              + "Please use passthrough mode instead.");
    }

    // Create secret store only when clusterAuth is not NONE
    if (ObjectUtils.isEmpty(clusterAuth.none())) {
      // ObjectUtils.isEmpty is true for a null none(), so the store is built whenever cluster auth
      // uses SASL instead of NONE; the original cause is kept in the wrapped exception.
      try {
        secretStore = SecretStoreFactory.createSecretStore(config.secretStore().provider());
      } catch (PluginConfigurationException e) {
        throw new PluginConfigurationException("Failed to create SecretStore", e);
      }
    }

    // Initialize client/cluster with loginCallbackHandler when clusterAuth.sasl() is present
    if (clusterAuth.sasl() != null) {
      // Registers the client-side SASL provider for the cluster mechanism before the login handler
      // that depends on it is created.
      CLIENT_PROVIDER_INITIALIZERS.get(clusterAuth.sasl().mechanism()).run();
      try {
        // The handler is loaded by class name through its no-arg constructor; a missing class,
        // missing constructor or failed cast all land in the catch below.
        Class<?> loginCallbackHandlerClass =
            Class.forName(clusterAuth.sasl().callbackHandlerClass());
        loginCallbackHandler =
            (AuthenticateCallbackHandler) loginCallbackHandlerClass
                .getDeclaredConstructor()
                .newInstance();
      } catch (Exception e) {
        // initialize fails, so close() is never called for the store created above.
        closeSecretStoreQuietly(secretStore);
        throw new PluginConfigurationException(
            "Failed to instantiate login callback handler", e);
      }
    }

    // Initialize server/clientauth with validatorCallbackHandlerMap when clientAuth.sasl() is present
    initializeSaslClientAuth(config, secretStore);

    // The validator map, login handler and secret store are passed by reference, so every filter
    // created from this config shares the same instances.
    return new AuthSwapFilterConfig(
        new Config(clientAuth, clusterAuth, config.secretStore()),
        validatorCallbackHandlerMap,
        loginCallbackHandler,
        secretStore);
  }

  /**
   * Does nothing when client auth has no SASL section, leaving validatorCallbackHandlerMap null.
   * Any mechanism for which isScram is true is looked up under the single SCRAM key, while others
   * such as PLAIN or OAUTHBEARER use their own name.
   */
  private void initializeSaslClientAuth(Config config, SecretStore<?> secretStore) {
    // ClientAuth setup - only process SASL mechanisms when ClientAuth is configured
    if (clientAuth.sasl() != null) {
      String mechanism = clientAuth.sasl().mechanism();
      String providerKey =
          SupportedSaslMechanism.isScram(mechanism)
              ? SupportedSaslMechanism.SCRAM.getMechanism()
              : mechanism;
      Runnable providerInitializer = SERVER_PROVIDER_INITIALIZERS.get(providerKey);
      if (providerInitializer == null) {
        // An unknown mechanism fails before the validator map is allocated or any provider is
        // registered.
        throw new PluginConfigurationException("Unsupported SASL mechanism: " + mechanism);
      }
      providerInitializer.run();

      validatorCallbackHandlerMap = new HashMap<>(); // need map for multiple mechanisms
      try {
        if (SupportedSaslMechanism.isScram(mechanism)) {
          // Shared secret store by default; overridden if the SCRAM config sets its own
          SecretStore<?> scramCredentialsSecretStore = secretStore;
          // Without a SCRAM-specific store, credentials come from the shared store, which exists
          // only when cluster auth is not NONE.
          if (clientAuth.sasl().scram().secretStore() == null) {
            // User not configured scramserverconfig secretstore
            if (secretStore == null) {
              throw new PluginConfigurationException(
                  "SecretStore must be configured for SCRAM ClientAuth");
            }
          } else {
            // User configured scramserverconfig secretstore
            try {
              scramCredentialsSecretStore =
                  SecretStoreFactory.createSecretStore(
                      clientAuth.sasl().scram().secretStore().provider());
              // Kept in the field only so close can release this separately created store.
              this.scramCredentialsSecretStore = scramCredentialsSecretStore;
            } catch (PluginConfigurationException e) {
              throw new PluginConfigurationException(
                  "Failed to create SecretStore for Scram Client Authentication", e);
            }
          }
          ScramServerConfig scramConfig = clientAuth.sasl().scram();
          // Fills validatorCallbackHandlerMap with the SCRAM validators and returns the SHA-256
          // and SHA-512 caches, which are kept so close can shut them down.
          ScramValidatorInitializer.ScramCaches caches =
              ScramValidatorInitializer.initialize(
                  scramCredentialsSecretStore, scramConfig, validatorCallbackHandlerMap);
          scramCacheSha256 = caches.sha256();
          scramCacheSha512 = caches.sha512();
        } else {
          // Non-SCRAM mechanisms get exactly one handler, built by class name and stored under the
          // configured mechanism.
          Class<?> validatorCallbackHandlerClass =
              Class.forName(clientAuth.sasl().callbackHandlerClass());
          AuthenticateCallbackHandler authenticateCallbackHandler =
              (AuthenticateCallbackHandler)
                  validatorCallbackHandlerClass.getDeclaredConstructor().newInstance();
          validatorCallbackHandlerMap.put(
              clientAuth.sasl().mechanism(), authenticateCallbackHandler);
        }
      } catch (Exception e) {
        // This catch also wraps the PluginConfigurationExceptions thrown above, so callers see
        // this message with the specific failure as its cause.
        throw new PluginConfigurationException(
            "Failed to instantiate validator callback handler", e);
      }

      // Handlers are configured only after the map is complete, and the watcher starts only after
      // this first configuration succeeds.
      configureValidatorCallbackHandler(clientAuth);
      watchJaasConfigFile();
    }
  }

  /**
   * Configures every validator with a SASL config map built for that handler, the configured
   * mechanism and the JAAS entries from LoginUtil. It runs once at startup and again on each JAAS
   * file change, and any failure is rethrown as a PluginConfigurationException.
   */
  private void configureValidatorCallbackHandler(ClientAuth clientAuth) {
    try {
      for (AuthenticateCallbackHandler authenticateCallbackHandler :
          validatorCallbackHandlerMap.values()) {
        authenticateCallbackHandler.configure(
            LoginUtil.createValidatorSaslConfigMap(clientAuth, authenticateCallbackHandler),
            clientAuth.sasl().mechanism(),
            LoginUtil.getValidatorAppConfigurationEntry(clientAuth.sasl()));
        LOGGER.info(
            "Configured validator callback handler for mechanism: {}",
            clientAuth.sasl().mechanism());
      }
    } catch (Exception e) {
      LOGGER.error("Failed to configure validator callback handler", e);
      throw new PluginConfigurationException(
          "Failed to configure validator callback handler", e);
    }
  }

  private void watchJaasConfigFile() {
    // Check if JAAS config is provided - if not, skip file watching setup
    if (clientAuth.sasl().jaasConfig() == null) {
      LOGGER.info("No JAAS config provided for client authentication, skipping file watcher setup");
      return;
    }

    try {
      String jaasConfigFile = clientAuth.sasl().jaasConfig().file();
      Path jaasConfigPath = Paths.get(jaasConfigFile);
      // The callback ignores the new file content; reconfiguration re-reads the JAAS settings
      // through LoginUtil.
      jaasConfigFileWatcher = new FileWatcher(jaasConfigPath, this::handleJaasConfigChange);
      jaasConfigFileWatcher.start();
    } catch (Exception e) {
      // A watcher failure does not fail initialization; the validators keep the configuration they
      // got at startup.
      LOGGER.error("Failed to setup JAAS config file watcher", e);
      // Don't throw exception here as this is not critical for basic functionality
      // but log it for observability
      LOGGER.warn("Continuing without JAAS config file watching capability");
    }
  }

  /**
   * Errors are logged and swallowed so the watcher keeps running; handlers configured before the
   * failing one in the loop keep their new settings.
   */
  private void handleJaasConfigChange(String newContent) {
    try {
      LOGGER.info("JAAS config file changed, reconfiguring validator callback handler");
      configureValidatorCallbackHandler(clientAuth);
      LOGGER.info("Successfully reconfigured validator callback handler after JAAS config change");
    } catch (Exception e) {
      LOGGER.warn(
          "Failed to reconfigure validator callback handler after JAAS config change. Will continue with old config",
          e);
    }
  }

  @Override
  public AuthSwapFilter createFilter(
      FilterFactoryContext context, AuthSwapFilterConfig authSwapFilterConfig) {
    return new AuthSwapFilter(authSwapFilterConfig);
  }

  /**
   * The watcher is closed first so that no reconfiguration runs against handlers that are already
   * closed; then the validators, login handler, SCRAM caches and secret stores are released.
   */
  @Override
  public void close(AuthSwapFilterConfig authSwapFilterConfig) {
    if (jaasConfigFileWatcher != null) {
      try {
        jaasConfigFileWatcher.close();
        LOGGER.info("Closed JAAS config file watcher");
      } catch (Exception e) {
        LOGGER.warn("Error closing JAAS config file watcher", e);
      }
    }

    if (validatorCallbackHandlerMap != null) {
      for (AuthenticateCallbackHandler authenticateCallbackHandler :
          validatorCallbackHandlerMap.values()) {
        authenticateCallbackHandler.close();
      }
    }

    // Close login callback handler to release its resources
    if (loginCallbackHandler != null) {
      try {
        loginCallbackHandler.close();
        LOGGER.info("Closed login callback handler");
      } catch (Exception e) {
        LOGGER.warn("Error closing login callback handler", e);
      }
    }

    closeScramCacheQuietly(scramCacheSha256);
    closeScramCacheQuietly(scramCacheSha512);

    closeSecretStoreQuietly(secretStore);
    // Skips the SCRAM store when it is the same instance as the shared store, which close has
    // already released above.
    if (scramCredentialsSecretStore != null && scramCredentialsSecretStore != secretStore) {
      closeSecretStoreQuietly(scramCredentialsSecretStore);
    }
  }

  /**
   * Null-tolerant helper that logs close failures instead of throwing, so one failing resource
   * does not stop the rest of close.
   */
  private static void closeSecretStoreQuietly(SecretStore<?> secretStore) {
    if (secretStore == null) {
      return;
    }
    try {
      secretStore.close();
      LOGGER.info("Closed secret store: {}", secretStore.getType());
    } catch (Exception e) {
      LOGGER.warn("Error closing secret store", e);
    }
  }

  private static void closeScramCacheQuietly(ScramCache scramCache) {
    if (scramCache == null) {
      return;
    }
    try {
      scramCache.close();
    } catch (Exception e) {
      LOGGER.warn("Error closing SCRAM credential provider", e);
    }
  }

  /**
   * Jackson-bound filter config: clientAuth and clusterAuth are required, while secretStore is
   * optional in the schema but read by initialize whenever cluster auth is not NONE or SCRAM uses
   * the shared store.
   */
  public record Config(
      @JsonProperty(required = true) ClientAuth clientAuth,
      @JsonProperty(required = true) ClusterAuth clusterAuth,
      @JsonProperty SecretStoreConfig secretStore) {

    @Override
    @JsonProperty(required = true)
    public ClientAuth clientAuth() {
      return clientAuth;
    }

    @Override
    @JsonProperty(required = true)
    public ClusterAuth clusterAuth() {
      return clusterAuth;
    }

    @Override
    @JsonProperty
    public SecretStoreConfig secretStore() {
      return secretStore;
    }
  }
}
