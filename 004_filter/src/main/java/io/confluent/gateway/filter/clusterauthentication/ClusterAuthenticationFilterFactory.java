/*
 * Builds the init data for the cluster-authentication filter from plugin config, creates filters
 * from it and releases its resources on close. For a sasl cluster leg, initialize validates the
 * settings and requires a secret store. It then runs the mechanism's client provider initializer,
 * reflectively instantiates the login callback handler and opens the secret store. A none leg
 * carries neither the handler nor the store. createFilter pairs a new Session with a processor
 * built from that init data, and close tolerates the nulls that a none leg leaves.
 */
package io.confluent.gateway.filter.clusterauthentication;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.secretprovider.SecretStoreConfig;
import io.confluent.gateway.common.security.ClusterAuth;
import io.confluent.gateway.common.security.SupportedSaslMechanism;
import io.confluent.gateway.filter.authswap.Session;
import io.confluent.gateway.filter.authswap.cluster.ClusterAuthProcessor;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;
import io.confluent.gateway.filter.authswap.metrics.MicrometerAuthSwapMeter;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;
import io.confluent.gateway.filter.authswap.secretstore.SecretStoreFactory;
import io.kroxylicious.proxy.filter.FilterFactory;
import io.kroxylicious.proxy.filter.FilterFactoryContext;
import io.kroxylicious.proxy.plugin.Plugin;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;
import io.kroxylicious.proxy.plugin.Plugins;

import java.util.Map;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.internals.OAuthBearerSaslClientProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(configType = ClusterAuthenticationFilterFactory.Config.class)
public class ClusterAuthenticationFilterFactory
    implements
    FilterFactory<ClusterAuthenticationFilterFactory.Config, ClusterAuthenticationFilterInitData> {

  private static final Logger LOGGER = LoggerFactory.getLogger(
      ClusterAuthenticationFilterFactory.class);

  /**
   * Doubles as the allow-list of cluster SASL mechanisms: any other name looks up null and is
   * rejected. PLAIN needs no provider setup, so its entry does nothing.
   */
  private static final Map<String, Runnable> CLIENT_PROVIDER_INITIALIZERS = Map.of(
      SupportedSaslMechanism.OAUTHBEARER.getMechanism(), OAuthBearerSaslClientProvider::initialize,
      SupportedSaslMechanism.PLAIN.getMechanism(), () -> {
      });

  @Override
  public ClusterAuthenticationFilterInitData initialize(
      FilterFactoryContext context,
      Config config
  ) throws PluginConfigurationException {
    // Rejects a missing config before clusterAuth is read.
    Plugins.requireConfig(this, config);

    ClusterAuth clusterAuth = config.clusterAuth();
    // sasl is checked before none, so sasl wins when both are set.
    if (clusterAuth.sasl() != null) {
      clusterAuth.sasl().validate();

      if (config.secretStore() == null) {
        throw new PluginConfigurationException(
            "secretStore is required for a SASL swap cluster leg");
      }

      // Building the handler runs the mechanism's provider initializer, and building the store can
      // also fail. Either failure aborts initialize; the handler already built is then closed.
      AuthenticateCallbackHandler loginCallbackHandler = createLoginCallbackHandler(clusterAuth);
      try {
        return new ClusterAuthenticationFilterInitData(
            clusterAuth,
            loginCallbackHandler,
            createSecretStore(config)
        );
      } catch (RuntimeException e) {
        loginCallbackHandler.close();
        throw e;
      }
    } else if (clusterAuth.none() != null) {
      // A none leg has no handler or store; close skips both nulls.
      return new ClusterAuthenticationFilterInitData(clusterAuth, null, null);
    }

    throw new PluginConfigurationException("clusterAuth must define either 'sasl' or 'none'");
  }

  /**
   * Rewraps store failures so the message names cluster authentication while keeping the original
   * cause.
   */
  private static SecretStore<?> createSecretStore(Config config) {
    try {
      return SecretStoreFactory.createSecretStore(config.secretStore().provider());
    } catch (PluginConfigurationException e) {
      throw new PluginConfigurationException(
          "Failed to create SecretStore for cluster authentication", e);
    }
  }

  private static AuthenticateCallbackHandler createLoginCallbackHandler(ClusterAuth clusterAuth) {
    String mechanism = clusterAuth.sasl().mechanism();
    Runnable providerInitializer = CLIENT_PROVIDER_INITIALIZERS.get(mechanism);
    if (providerInitializer == null) {
      throw new PluginConfigurationException(
          "Unsupported cluster SASL mechanism: " + mechanism);
    }
    // The provider initializer runs before the handler class is loaded, and it runs on every
    // initialize call.
    providerInitializer.run();
    try {
      // The class needs a no-arg constructor and must implement AuthenticateCallbackHandler. A
      // missing class, a constructor failure or a failed cast is wrapped as a configuration error.
      Class<?> callbackHandlerClass = Class.forName(clusterAuth.sasl().callbackHandlerClass());
      return (AuthenticateCallbackHandler) callbackHandlerClass.getDeclaredConstructor()
          .newInstance();
    } catch (Exception e) {
      throw new PluginConfigurationException("Failed to instantiate login callback handler", e);
    }
  }

  @Override
  public ClusterAuthenticationFilter createFilter(
      FilterFactoryContext context,
      ClusterAuthenticationFilterInitData initData
  ) {
    // Each filter gets its own Session and metrics recorder. The same Session goes to both the
    // processor and the filter, so they see one connection state.
    Session session = new Session();
    ClusterAuthProcessor processor = ClusterAuthenticationProcessorFactory.create(initData,
        session, new AuthMetricsRecorder(new MicrometerAuthSwapMeter()));
    return new ClusterAuthenticationFilter(processor, session);
  }

  @Override
  public void close(ClusterAuthenticationFilterInitData initData) {
    if (initData == null) {
      return;
    }
    // Handler close errors are only logged, so the secret store is still closed afterwards.
    if (initData.loginCallbackHandler() != null) {
      try {
        initData.loginCallbackHandler().close();
      } catch (Exception e) {
        LOGGER.warn("Error closing login callback handler", e);
      }
    }
    closeSecretStoreQuietly(initData.secretStore());
  }

  private static void closeSecretStoreQuietly(SecretStore<?> secretStore) {
    if (secretStore == null) {
      return;
    }
    try {
      secretStore.close();
    } catch (Exception e) {
      LOGGER.warn("Error closing secret store", e);
    }
  }

  /**
   * secretStore is optional when parsed, but initialize rejects its absence for a sasl leg.
   */
  public record Config(
      @JsonProperty(required = true)
      ClusterAuth clusterAuth,
      @JsonProperty
      SecretStoreConfig secretStore
  ) {

    @JsonProperty(required = true)
    public ClusterAuth clusterAuth() {
      return clusterAuth;
    }

    @JsonProperty
    public SecretStoreConfig secretStore() {
      return secretStore;
    }
  }
}
