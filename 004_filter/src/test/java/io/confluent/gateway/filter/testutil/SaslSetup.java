package io.confluent.gateway.filter.testutil;

import static io.confluent.gateway.filter.testutil.TestFilterContext.FACTORY_CONTEXT;
import static io.confluent.gateway.filter.testutil.TestFilterContext.await;
import static io.confluent.gateway.filter.testutil.TestFilterContext.config;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.csid.config.provider.aws.SecretsManagerConfigProvider;
import io.confluent.gateway.filter.authswap.client.sasl.scram.ScramUtils;
import io.confluent.gateway.filter.testutil.TestFilterContext.Result;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateRequestData;
import io.kroxylicious.kafka.common.message.SaslHandshakeRequestData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.filter.FilterFactory;
import io.kroxylicious.proxy.filter.RequestFilter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

import org.apache.kafka.common.security.scram.internals.ScramSaslClientProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Setup of the SASL login tests: one connection's context, JAAS files, secret stores, plug-in YAML, clients. */
public abstract class SaslSetup {

  @TempDir
  protected Path dir;
  protected final List<Runnable> closers = new ArrayList<>();
  protected final TestFilterContext ctx = new TestFilterContext();

  @AfterEach
  protected void close() {
    closers.forEach(Runnable::run);
  }

  /** Initializes and creates a filter from YAML as the host does; it is closed after the test. */
  @SuppressWarnings("unchecked")
  protected <C, I, F> F filter(FilterFactory<C, I> factory, Class<C> type, String yaml) {
    I initData = factory.initialize(FACTORY_CONTEXT, config(type, yaml));
    closers.add(() -> factory.close(initData));
    return (F) factory.createFilter(FACTORY_CONTEXT, initData);
  }

  /** Client SASL/PLAIN config whose JAAS file knows alice / alice-secret. */
  protected String plainClient() throws Exception {
    return plainLeg("clientAuth", "plain.internals.PlainServerCallbackHandler", "plain.jaas",
        "user_alice=\"alice-secret\"");
  }

  /** Client SCRAM-SHA-256 config; alice's credential (password alice-secret) is stored in the given region. */
  protected static String scramClient(String region) throws Exception {
    var provider = new SecretsManagerConfigProvider();
    provider.configure(Map.of("aws.region", region));
    provider.createSecret("SCRAM_alice", ScramUtils.generateScramCredential("alice-secret").toJsonString());
    return """
        clientAuth:
          sasl:
            mechanism: SCRAM-SHA-256
            scram: {secretStore: {name: scram, provider: {type: AWS, config: {region: %s}}}}
        """.formatted(region);
  }

  /** Cluster SASL/PLAIN config with a file secret store for alice and ANONYMOUS. */
  protected String saslCluster() throws Exception {
    Path secrets = Files.createDirectories(dir.resolve("secrets"));
    Files.writeString(secrets.resolve("alice"), "svc-alice:svc-pass");
    Files.writeString(secrets.resolve("ANONYMOUS"), "svc-anonymous:anon-pass");
    return plainLeg("clusterAuth", "authenticator.SaslClientCallbackHandler", "cluster.jaas",
        "username=\"%s\" password=\"%s\"")
        + "secretStore: {name: files, provider: {type: File, config: {path: \"%s\"}}}\n".formatted(secrets);
  }

  /** One SASL/PLAIN leg of the config, with its JAAS file written to dir. */
  private String plainLeg(String leg, String callbackHandler, String jaasFile, String options) throws Exception {
    Path jaas = Files.writeString(dir.resolve(jaasFile),
        "org.apache.kafka.common.security.plain.PlainLoginModule required " + options + ";");
    return """
        %s:
          sasl:
            mechanism: PLAIN
            callbackHandlerClass: org.apache.kafka.common.security.%s
            jaasConfig: {file: "%s"}
        """.formatted(leg, callbackHandler, jaas);
  }

  /** A SCRAM-SHA-256 client that logs in as alice with the given password. */
  protected static SaslClient scramSaslClient(String password) throws Exception {
    ScramSaslClientProvider.initialize();
    return Sasl.createSaslClient(new String[] {"SCRAM-SHA-256"}, null, "kafka", "localhost", null, callbacks -> {
      for (Callback callback : callbacks) {
        if (callback instanceof NameCallback name) {
          name.setName("alice");
        } else if (callback instanceof PasswordCallback pass) {
          pass.setPassword(password.toCharArray());
        } else {
          throw new UnsupportedCallbackException(callback);
        }
      }
    });
  }

  protected static Result send(RequestFilter filter, TestFilterContext context, ApiMessage request) {
    ApiKeys apiKey = ApiKeys.forId(request.apiKey());
    assertTrue(filter.shouldHandleRequest(apiKey, apiKey.latestVersion()));
    return (Result) await(filter.onRequest(apiKey, apiKey.latestVersion(),
        new RequestHeaderData().setRequestApiKey(request.apiKey()), request, context));
  }

  protected static SaslHandshakeRequestData handshake(String mechanism) {
    return new SaslHandshakeRequestData().setMechanism(mechanism);
  }

  protected static SaslAuthenticateRequestData plain(String user, String password) {
    return auth(("\u0000" + user + "\u0000" + password).getBytes(UTF_8));
  }

  protected static SaslAuthenticateRequestData auth(byte[] bytes) {
    return new SaslAuthenticateRequestData().setAuthBytes(bytes);
  }
}
