/*
 * Runs the client side of a SASL exchange between the gateway and a Kafka broker, using a given
 * Credential. initializeSaslClient must come first: it builds a JAAS config from the Credential,
 * acquires a Kafka LoginManager, keeps its Subject, and then creates a javax SaslClient under that
 * Subject. createSaslToken then passes each broker challenge through the SaslClient, and
 * isComplete reports when the exchange has finished. The SaslClient, LoginManager and Subject are
 * mutable per-instance state with no synchronisation. dispose releases the client, the callback
 * handler and the login manager.
 */
package io.confluent.gateway.filter.authswap.cluster.sasl;

import io.confluent.gateway.common.security.ClusterAuth;
import io.confluent.gateway.filter.authswap.config.AuthSwapFilterConfig;
import io.confluent.gateway.filter.authswap.secretstore.Credential;
import io.confluent.gateway.filter.authswap.utils.LoginUtil;
import io.kroxylicious.proxy.filter.FilterContext;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.authenticator.LoginManager;
import org.apache.kafka.common.security.oauthbearer.internals.OAuthBearerRefreshingLogin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles SASL client authentication for the Gateway connection to the Kafka cluster.
 * 
 * <p>
 * This class manages the SASL authentication lifecycle for outbound connections from the Gateway to
 * Kafka clusters. It handles:
 * <ul>
 * <li>SASL client initialization with credentials from the authenticated session</li>
 * <li>Creation and management of SaslClient instances</li>
 * <li>Token generation for SASL authentication exchanges</li>
 * <li>Lifecycle management of SASL resources</li>
 * </ul>
 * 
 * <p>
 * The handler is initialized with cluster-specific authentication configuration (ClusterAuth) and
 * uses the login callback handler to generate authentication tokens using credentials provided by
 * the client session.
 */
public class SaslClientHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(SaslClientHandler.class);
  /**
   * Protocol name passed to Sasl.createSaslClient and shown in trace logs.
   */
  private static final String GATEWAY_SASL_PROTOCOL_NAME = "gateway-kafka";

  private final AuthenticateCallbackHandler loginCallbackHandler;
  private final ClusterAuth clusterAuth;
  /**
   * Requires clusterAuth.sasl() to be non-null; read once at construction and used for both the
   * LoginManager and the SaslClient.
   */
  private final String clientAuthMechanism;

  /**
   * Set by initializeSaslClient and cleared by dispose; isInitialized reports whether it is set.
   */
  private SaslClient saslClient;
  private LoginManager loginManager;
  /**
   * Subject from the LoginManager; token evaluation and SaslClient creation both run as this
   * Subject so the mechanism can reach what the login placed in it.
   */
  private Subject subject;

  public SaslClientHandler(AuthSwapFilterConfig authSwapConfig) {
    this(authSwapConfig.loginCallbackHandler(), authSwapConfig.config().clusterAuth());
  }

  public SaslClientHandler(AuthenticateCallbackHandler loginCallbackHandler, ClusterAuth clusterAuth) {
    this.loginCallbackHandler = loginCallbackHandler;
    this.clusterAuth = clusterAuth;
    this.clientAuthMechanism = clusterAuth.sasl().mechanism();
  }

  /**
   * On any failure the login manager is released and the exception is rethrown wrapped in
   * RuntimeException, so the caller sees an unchecked error and no half-acquired login remains.
   */
  public void initializeSaslClient(Credential credential, FilterContext context) {
    try {
      initializeLoginManager(credential, context);
      // Must follow initializeLoginManager, which sets the subject used here.
      saslClient = createSaslClient(context);
    } catch (Exception e) {
      LOGGER.error("Failed to initialize sasl client for channel: {}, due to error: {}",
          context.channelDescriptor(), e);
      disposeLoginManager(context);
      throw new RuntimeException(e);
    }
  }

  /**
   * Precondition: initializeSaslClient has succeeded. A checked error from evaluateChallenge
   * surfaces as SaslAuthenticationException carrying the original cause.
   */
  public byte[] createSaslToken(byte[] saslToken, boolean isInitial)
      throws SaslException {
    if (saslToken == null) {
      throw new IllegalStateException(
          "Error authenticating with the Kafka Broker: received a `null` saslToken.");
    }
    try {
      // On the first round of a mechanism with no initial response, the incoming bytes are
      // returned unchanged rather than evaluated as a challenge.
      if (isInitial && !saslClient.hasInitialResponse()) {
        return saslToken;
      }
      // Evaluated inside Subject.doAs so the mechanism runs as the login Subject.
      return Subject.doAs(subject,
          (PrivilegedExceptionAction<byte[]>) () -> saslClient.evaluateChallenge(saslToken));
    } catch (PrivilegedActionException e) {
      String error = "An error: (" + e
          + ") occurred when evaluating SASL token received from the Kafka Broker.";
      error += " Kafka Client will go to AUTHENTICATION_FAILED state.";
      throw new SaslAuthenticationException(error, e.getCause());
    }
  }

  public boolean isInitialized() {
    return this.saslClient != null;
  }

  /**
   * Valid only after initialization, because saslClient is null before initializeSaslClient and
   * after dispose.
   */
  public boolean isComplete() {
    return this.saslClient.isComplete();
  }

  /**
   * The order matters. The JAAS string and config map are built from the credential first, the
   * LoginManager is acquired from them, and only then is the callback handler configured with the
   * same configs and JAAS entries.
   */
  void initializeLoginManager(Credential credential, FilterContext context) throws Exception {
    String jaasConfig = LoginUtil.createJaasConfig(loginCallbackHandler, credential, clusterAuth);
    Map<String, Object> configs =
        LoginUtil.createLoginSaslConfigMap(jaasConfig, clusterAuth, loginCallbackHandler);
    // The client JaasContext is loaded from just the sasl.jaas.config entry of the map.
    JaasContext jaasContext =
        JaasContext.loadClientContext(
            Map.of(SaslConfigs.SASL_JAAS_CONFIG, configs.get(SaslConfigs.SASL_JAAS_CONFIG)));

    // Acquire login manager for the client authentication mechanism
    loginManager = LoginManager.acquireLoginManager(jaasContext, clientAuthMechanism,
        OAuthBearerRefreshingLogin.class, configs);

    // Cached so that later doAs calls use the subject of this exact login.
    this.subject = loginManager.subject();

    // Configure the login callback handler to provide credentials
    loginCallbackHandler.configure(configs, clientAuthMechanism, jaasContext.configurationEntries());
  }

  SaslClient createSaslClient(FilterContext context) {
    try {
      return Subject.doAs(subject, (PrivilegedExceptionAction<SaslClient>) () -> {
        String[] mechs = {clientAuthMechanism};
        LOGGER.trace("Creating SaslClient: service={};mechs={} for channel: {}",
            GATEWAY_SASL_PROTOCOL_NAME, Arrays.toString(mechs), context.channelDescriptor());

        // Passes no authorization id and no properties; credentials come through
        // loginCallbackHandler.
        SaslClient saslClient = Sasl.createSaslClient(mechs, null, GATEWAY_SASL_PROTOCOL_NAME,
            "localhost", // serverName not used for Gateway as "client"
            null, loginCallbackHandler);

        // Sasl.createSaslClient returns null when no installed factory supports the mechanism.
        if (saslClient == null) {
          throw new SaslAuthenticationException(
              "Failed to create SaslClient with mechanism " + this.clientAuthMechanism);
        }
        return saslClient;
      });
    } catch (PrivilegedActionException e) {
      // Only checked exceptions from the action arrive here wrapped; the
      // SaslAuthenticationException above is unchecked and propagates directly.
      throw new SaslAuthenticationException(
          "Failed to create SaslClient with mechanism " + this.clientAuthMechanism, e.getCause());
    }
  }

  /**
   * Does nothing when no SaslClient is set, so a second call, or a call before initialization, has
   * no effect.
   */
  public void dispose(FilterContext context) {
    if (saslClient != null) {
      try {
        LOGGER.trace("Disposing SASL client for channel: {}", context.channelDescriptor());
        saslClient.dispose();
      } catch (SaslException e) {
        LOGGER.error("Failed to dispose SASL client for channel: {} due to error: {}",
            context.channelDescriptor(), e);
      } finally {
        // Placed in finally so the login manager is released even when disposing the SaslClient
        // throws.
        disposeLoginManager(context);
      }
      // Clearing the field makes isInitialized return false afterwards.
      this.saslClient = null;
    }
  }

  /**
   * Errors from closing the callback handler or releasing the login manager are logged and
   * swallowed, so cleanup does not throw to the caller.
   */
  private void disposeLoginManager(FilterContext context) {
    if (loginManager != null) {
      try {
        LOGGER.trace("Disposing login manager for channel: {}", context.channelDescriptor());
        loginCallbackHandler.close();
        loginManager.release();
      } catch (Exception e) {
        LOGGER.error("Failed to dispose login manager for channel: {}, due to error: {}",
            context.channelDescriptor(), e);
      }
    }
  }
}
