/*
 * Builds client authentication filters for the proxy. Initialization checks the config and, when
 * SASL is configured, registers the mechanism's server provider, creates and configures validator
 * callback handlers, and watches the JAAS file so handlers are reconfigured when it changes. For
 * SCRAM the handlers come from a secret store and two per-digest caches. The resulting handlers,
 * config and store are bundled into init data, from which createFilter builds a processor per
 * filter. close releases the watcher, handlers, caches and secret store, all held in factory
 * fields set by initialize.
 */
package io.confluent.gateway.filter.clientauthentication;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.security.ClientAuth;
import io.confluent.gateway.common.security.ScramServerConfig;
import io.confluent.gateway.common.security.SupportedSaslMechanism;
import io.confluent.gateway.common.util.FileWatcher;
import io.confluent.gateway.filter.authswap.client.sasl.scram.ScramCache;
import io.confluent.gateway.filter.authswap.client.sasl.scram.ScramValidatorInitializer;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;
import io.confluent.gateway.filter.authswap.metrics.MicrometerAuthSwapMeter;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;
import io.confluent.gateway.filter.authswap.secretstore.SecretStoreFactory;
import io.confluent.gateway.filter.authswap.utils.LoginUtil;
import io.confluent.gateway.filter.clientauthentication.client.ClientAuthenticationProcessorFactory;
import io.kroxylicious.proxy.filter.FilterFactory;
import io.kroxylicious.proxy.filter.FilterFactoryContext;
import io.kroxylicious.proxy.plugin.Plugin;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;
import io.kroxylicious.proxy.plugin.Plugins;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.internals.OAuthBearerSaslServerProvider;
import org.apache.kafka.common.security.plain.internals.PlainSaslServerProvider;
import org.apache.kafka.common.security.scram.internals.ScramSaslServerProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(configType = ClientAuthenticationFilterFactory.Config.class)
public class ClientAuthenticationFilterFactory
    implements FilterFactory<ClientAuthenticationFilterFactory.Config, ClientAuthenticationFilterInitData> {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(ClientAuthenticationFilterFactory.class);

  /** Maps SASL mechanism names to the initializers of their SASL server providers. */
  private static final Map<String, Runnable> SERVER_PROVIDER_INITIALIZERS =
      Map.of(
          SupportedSaslMechanism.OAUTHBEARER.getMechanism(), OAuthBearerSaslServerProvider::initialize,
          SupportedSaslMechanism.PLAIN.getMechanism(), PlainSaslServerProvider::initialize,
          SupportedSaslMechanism.SCRAM.getMechanism(), ScramSaslServerProvider::initialize);

  /**
   * Keyed by mechanism name. Holds one handler for non-SCRAM mechanisms; for SCRAM it is filled by
   * the SCRAM initializer. Stays null when no SASL config is present, and the init data then
   * carries null.
   */
  private Map<String, AuthenticateCallbackHandler> validatorCallbackHandlerMap;
  /**
   * Null when no JAAS file is configured or the watcher could not be created.
   */
  private FileWatcher jaasConfigFileWatcher;
  private ClientAuth clientAuth;

  // Kept so the SecretStore can be closed on shutdown
  private SecretStore<?> secretStore;

  // For SCRAM: per-digest caches.
  private ScramCache scramCacheSha256;
  /**
   * Both caches stay null unless SCRAM was initialized.
   */
  private ScramCache scramCacheSha512;

  @Override
  public ClientAuthenticationFilterInitData initialize(
      FilterFactoryContext context, Config config
  ) throws PluginConfigurationException {
    // Rejects a missing config before any field is read.
    Plugins.requireConfig(this, config);

    this.clientAuth = config.clientAuth();

    // Without SASL nothing is initialized, so the init data carries a null handler map and a null
    // secret store.
    if (clientAuth.sasl() != null) {
      initializeSasl();
    }
    return new ClientAuthenticationFilterInitData(clientAuth, validatorCallbackHandlerMap, secretStore);
  }

  private void initializeSasl() {
    String mechanism = clientAuth.sasl().mechanism();
    // Register the SASL server mechanism provider.
    // SCRAM-SHA-256 / SCRAM-SHA-512 both map to SCRAM.
    String providerKey =
        SupportedSaslMechanism.isScram(mechanism) ? SupportedSaslMechanism.SCRAM.getMechanism() : mechanism;
    // SCRAM variants map to the single SCRAM key; for example SCRAM-SHA-512 looks up SCRAM, while
    // PLAIN is looked up as is. A name outside the three keys fails here, before any handler is
    // created.
    var providerInitializer = SERVER_PROVIDER_INITIALIZERS.get(providerKey);
    if (providerInitializer == null) {
      throw new PluginConfigurationException("Unsupported SASL mechanism: " + mechanism);
    }
    providerInitializer.run();

    // Created before the handlers are instantiated so the SCRAM initializer can fill it.
    validatorCallbackHandlerMap = new HashMap<>();

    // Instantiate the validator callback handler.
    // For SCRAM: the handlers are set up by initializeScram.
    try {
      if (SupportedSaslMechanism.isScram(clientAuth.sasl().mechanism())) {
        initializeScram();
      } else {
        // The class is loaded by name and built through its no-arg constructor. A missing class, a
        // missing constructor or a failed cast becomes a PluginConfigurationException, as does any
        // failure from initializeScram, which wraps it again.
        Class<?> handlerClass = Class.forName(clientAuth.sasl().callbackHandlerClass());
        AuthenticateCallbackHandler handler =
            (AuthenticateCallbackHandler) handlerClass.getDeclaredConstructor().newInstance();
        validatorCallbackHandlerMap.put(clientAuth.sasl().mechanism(), handler);
      }
    } catch (Exception e) {
      throw new PluginConfigurationException(
          "Failed to instantiate validator callback handler", e);
    }

    // Configure the callback handler with Gateway config
    configureValidatorCallbackHandler();

    // Setup file watching for JAAS config file (for hot-reload)
    watchJaasConfigFile();
  }

  private void initializeScram() {
    ScramServerConfig scramConfig = clientAuth.sasl().scram();

    // SecretStore must be configured for SCRAM.
    if (scramConfig.secretStore() == null) {
      // SCRAM credentials are looked up through the secret store, so SCRAM cannot start without
      // one.
      throw new PluginConfigurationException(
          "SecretStore must be configured for SCRAM ClientAuth");
    }

    try {
      // Create the SecretStore.
      secretStore = SecretStoreFactory.createSecretStore(scramConfig.secretStore().provider());
    } catch (PluginConfigurationException e) {
      throw new PluginConfigurationException(
          "Failed to create SecretStore for SCRAM ClientAuth", e);
    }

    // Fills the handler map with the SCRAM handlers and returns the two caches, which are kept so
    // close can release them.
    ScramValidatorInitializer.ScramCaches caches =
        ScramValidatorInitializer.initialize(secretStore, scramConfig, validatorCallbackHandlerMap);
    this.scramCacheSha256 = caches.sha256();
    this.scramCacheSha512 = caches.sha512();
  }

  /**
   * Runs once at initialization and again on each JAAS file change, so a handler may be configured
   * more than once. Any failure becomes a PluginConfigurationException, which on reload is thrown
   * from inside the watcher callback.
   */
  private void configureValidatorCallbackHandler() {
    try {
      for (Map.Entry<String, AuthenticateCallbackHandler> entry : validatorCallbackHandlerMap.entrySet()) {
        AuthenticateCallbackHandler handler = entry.getValue();
        // The JAAS entries are null when the SASL server has no JAAS config.
        handler.configure(
            LoginUtil.createValidatorSaslConfigMap(clientAuth, handler),
            entry.getKey(),
            LoginUtil.getValidatorAppConfigurationEntry(clientAuth.sasl()));
      }
    } catch (Exception e) {
      throw new PluginConfigurationException("Failed to configure validator callback handler", e);
    }
  }

  private void watchJaasConfigFile() {
    // Without a JAAS file there is no hot reload.
    if (clientAuth.sasl().jaasConfig() == null) {
      return;
    }

    try {
      Path jaasConfigPath = Paths.get(clientAuth.sasl().jaasConfig().file());
      jaasConfigFileWatcher =
          new FileWatcher(jaasConfigPath, newContent -> {
            configureValidatorCallbackHandler();
          });

      jaasConfigFileWatcher.start();
    } catch (Exception e) {
      // A watcher failure is not fatal; handlers keep the configuration applied at startup.
      LOGGER.warn("Failed to setup JAAS config file watcher, continuing without hot-reload", e);
    }
  }

  @Override
  public ClientAuthenticationFilter createFilter(
      FilterFactoryContext context, ClientAuthenticationFilterInitData initData
  ) {
    // Each filter gets its own processor and metrics recorder while sharing the handlers and store
    // held in the init data.
    return new ClientAuthenticationFilter(
        ClientAuthenticationProcessorFactory.create(
            initData, new AuthMetricsRecorder(new MicrometerAuthSwapMeter())));
  }

  @Override
  public void close(ClientAuthenticationFilterInitData initData) {
    // The watcher is closed first so that no reload reconfigures handlers while they are being
    // closed.
    if (jaasConfigFileWatcher != null) {
      try {
        jaasConfigFileWatcher.close();
      } catch (Exception e) {
        LOGGER.warn("Error closing JAAS config file watcher", e);
      }
    }

    if (validatorCallbackHandlerMap != null) {
      for (AuthenticateCallbackHandler handler : validatorCallbackHandlerMap.values()) {
        handler.close();
      }
    }

    // Close the SCRAM caches before the SecretStore
    closeScramCacheQuietly(scramCacheSha256);
    closeScramCacheQuietly(scramCacheSha512);

    // Closed last because the SCRAM caches above were built on this store.
    closeSecretStoreQuietly(this.secretStore);
  }

  private static void closeSecretStoreQuietly(SecretStore<?> secretStore) {
    // Null when SCRAM was not initialized.
    if (secretStore == null) {
      return;
    }
    try {
      secretStore.close();
    } catch (Exception e) {
      LOGGER.warn("Error closing secret store", e);
    }
  }

  private static void closeScramCacheQuietly(ScramCache scramCache) {
    // Null when SCRAM was not initialized.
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
   * Configuration for client authentication filter.
   *
   * @param clientAuth client authentication configuration
   */
  public record Config(
      @JsonProperty(required = true) ClientAuth clientAuth) {

    /**
     * Marks the accessor as required as well, matching the component annotation.
     */
    @JsonProperty(required = true)
    public ClientAuth clientAuth() {
      return clientAuth;
    }
  }
}
