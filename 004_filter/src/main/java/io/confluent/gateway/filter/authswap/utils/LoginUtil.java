package io.confluent.gateway.filter.authswap.utils;

import io.confluent.gateway.common.config.ConfigUtil;
import io.confluent.gateway.common.security.ClientAuth;
import io.confluent.gateway.common.security.ClusterAuth;
import io.confluent.gateway.common.security.SaslServer;
import io.confluent.gateway.filter.authswap.secretstore.Credential;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.authenticator.SaslClientCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Utility class for handling authentication-related operations. */
public final class LoginUtil {
  private static final Logger LOGGER = LoggerFactory.getLogger(LoginUtil.class);

  private LoginUtil() {
    throw new AssertionError("LoginUtil class should not be instantiated");
  }

  /**
   * Creates JAAS configuration from external config file and credentials.
   *
   * @param handler the callback handler (determines mechanism)
   * @param credential the credentials from secret store
   * @param clusterAuth the ClusterAuth config
   * @return the formatted JAAS configuration string
   * @throws IllegalArgumentException if the configuration cannot be read or if an unsupported
   *     callback handler type is provided
   */
  public static String createJaasConfig(
      AuthenticateCallbackHandler handler,
      Credential credential,
      ClusterAuth clusterAuth) {
    // Every failure in this block is logged and rethrown as IllegalArgumentException naming the
    // template file. That includes a missing file, a bad format string and an unsupported handler.
    try {
      // The file is read again on each call, so edits to the template take effect on the next
      // login without a restart.
      String jaasTemplate =
          ConfigUtil.readFileContent(clusterAuth.sasl().jaasConfig().file());
      // The template is filled positionally: the first placeholder receives the username and the
      // second the password. A credential with no password fills in an empty string.
      if (handler instanceof OAuthBearerLoginCallbackHandler) {
        return String.format(
            jaasTemplate,
            credential.username(),
            credential.password().map(Password::value).orElse(""));
      } else if (handler instanceof SaslClientCallbackHandler) {
        return String.format(
            jaasTemplate,
            credential.username(),
            credential.password().map(Password::value).orElse(""));
      } else {
        throw new IllegalArgumentException(
            "Unsupported callback handler type: " + handler.getClass().getName());
      }
    } catch (Exception e) {
      LOGGER.error("Failed to create JAAS config: {}", clusterAuth.sasl().jaasConfig().file(), e);
      throw new IllegalArgumentException("Failed to create JAAS config: " + clusterAuth.sasl().jaasConfig().file(), e);
    }
  }

  /**
   * Creates SASL configuration map for login callback handler. Injects the JAAS config built from
   * credentials, then merges remaining mechanism-specific configs from {@link
   * ClusterAuth#toSaslConfigMap}.
   *
   * @param jaasConfig the JAAS configuration string
   * @param clusterAuth the SASL config
   * @param callbackHandler the callback handler (determines config key names)
   * @return a mutable map with all SASL configuration properties
   */
  public static Map<String, Object> createLoginSaslConfigMap(
      final String jaasConfig,
      final ClusterAuth clusterAuth,
      final AuthenticateCallbackHandler callbackHandler) {
    final Map<String, Object> configs = new HashMap<>();
    configs.put(SaslConfigs.SASL_JAAS_CONFIG, new Password(jaasConfig));
    // This runs after the JAAS entry is put, so if the mechanism-specific map also contains
    // SASL_JAAS_CONFIG, that value replaces the one built from credentials.
    configs.putAll(clusterAuth.toSaslConfigMap(callbackHandler));
    return configs;
  }

  /**
   * Creates SASL configuration map for validator callback handler. Builds from the ClientAuth
   * config using the appropriate callback handler config keys.
   *
   * @param config the Gateway SASL configuration
   * @param callbackHandler the callback handler (determines config key names)
   * @return a map with all SASL configuration properties
   */
  public static Map<String, ?> createValidatorSaslConfigMap(
      final ClientAuth config, final AuthenticateCallbackHandler callbackHandler) {
    return config.toSaslConfigMap(callbackHandler);
  }

  /**
   * Returns the validator JAAS app configuration entries from the configured JAAS config.
   *
   * @param saslServer the SASL server configuration
   * @return the list of {@link javax.security.auth.login.AppConfigurationEntry} or {@code null} when no config is present
   */
  public static List<AppConfigurationEntry> getValidatorAppConfigurationEntry(
      final SaslServer saslServer
  ) {
    // With no JAAS config, callers pass null entries to the handler's configure.
    if (saslServer.jaasConfig() != null) {
      final JaasContext jaasContext =
          saslServer.jaasConfig().loadJaasContext(saslServer.mechanism());
      return jaasContext.configurationEntries();
    }
    return null;
  }
}
