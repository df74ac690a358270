/*
 * Sets up SCRAM credential handling for the proxy. initialize checks the admin settings, opens the
 * configured secret store and a fixed thread pool, and returns one ScramCredentialManager. The
 * framework passes that manager to createFilter for each filter and to close at the end.
 * createFilter and close read fields that initialize fills, so they rely on it having run first.
 * close shuts the pool down and closes the store, and logs rather than throws if closing the store
 * fails.
 */
package io.confluent.gateway.filter.alterscramcredential;

import io.confluent.gateway.common.security.ScramServerConfig;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;
import io.confluent.gateway.filter.authswap.secretstore.SecretStoreFactory;
import io.kroxylicious.proxy.filter.Filter;
import io.kroxylicious.proxy.filter.FilterFactory;
import io.kroxylicious.proxy.filter.FilterFactoryContext;
import io.kroxylicious.proxy.plugin.Plugin;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;
import io.kroxylicious.proxy.plugin.Plugins;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(configType = ScramServerConfig.class)
@SuppressWarnings("java:S112")
public class ScramCredentialFilterFactory implements FilterFactory<ScramServerConfig, ScramCredentialManager> {

  private static final Logger LOGGER = LoggerFactory.getLogger(ScramCredentialFilterFactory.class);
  private ExecutorService executor;
  private String adminUsername;
  private SecretStore<?> secretStore;

  @Override
  public ScramCredentialManager initialize(FilterFactoryContext context, ScramServerConfig config)
      throws PluginConfigurationException {

    Plugins.requireConfig(this, config);

    // Checked first because both the username and the password are read through config.admin().
    if (config.admin() == null) {
      throw new PluginConfigurationException("Admin must be provided");
    }

    adminUsername = config.admin().username();

    // Validate admin username and password
    if (adminUsername == null || adminUsername.isEmpty()
        || config.admin().password() == null || config.admin().password().isEmpty()) {
      throw new PluginConfigurationException("Admin must be provided in the configuration");
    }

    // Initialize SecretStore
    try {
      // Any exception from the store factory is wrapped, so the plugin fails its configuration
      // instead of starting without a store.
      this.secretStore = SecretStoreFactory.createSecretStore(config.secretStore().provider());
    } catch (Exception e) {
      throw new PluginConfigurationException("Failed to create SecretStore", e);
    }

    // Initialize executor for async secret store operations
    // Default: 4 threads per available processor, capped at 32
    this.executor = Executors.newFixedThreadPool(
        Math.min(32, Runtime.getRuntime().availableProcessors() * 4)
    );

    // Initialize the manager with the configured secret store
    ScramCredentialManager manager = new ScramCredentialManager(secretStore, true, executor);

    LOGGER.info("Configured AlterScramCredential filter with SecretStore type: {}",
        secretStore.getType());

    // Return the manager instance
    return manager;
  }

  @Override
  public Filter createFilter(FilterFactoryContext context, ScramCredentialManager manager) {
    // Every filter gets the admin name stored by initialize together with the manager the
    // framework hands back.
    return new ScramCredentialFilter(manager, adminUsername);
  }

  @Override
  public void close(ScramCredentialManager manager) {
    if (executor != null) {
        // shutdown refuses new tasks but lets already submitted store calls run, without waiting
        // for them here.
        executor.shutdown();
    }
    if (secretStore != null) {
      try {
        this.secretStore.close();
        LOGGER.info("Closed secret store: {}", secretStore.getType());
      } catch (Exception e) {
        LOGGER.warn("Error closing secret store", e);
      }
    }
    FilterFactory.super.close(manager);
  }
}
