package io.confluent.gateway.filter.clientauthentication;

import static io.confluent.gateway.filter.testutil.TestFilterContext.FACTORY_CONTEXT;
import static io.confluent.gateway.filter.testutil.TestFilterContext.await;
import static io.confluent.gateway.filter.testutil.TestFilterContext.config;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.csid.config.provider.aws.SecretsManagerConfigProvider;
import io.confluent.gateway.filter.authswap.client.sasl.scram.ScramUtils;
import io.confluent.gateway.filter.clusterauthentication.ClusterAuthenticationFilter;
import io.confluent.gateway.filter.clusterauthentication.ClusterAuthenticationFilterFactory;
import io.confluent.gateway.filter.testutil.TestFilterContext;
import io.confluent.gateway.filter.testutil.TestFilterContext.Result;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.ResponseHeaderData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateRequestData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateResponseData;
import io.kroxylicious.kafka.common.message.SaslHandshakeRequestData;
import io.kroxylicious.kafka.common.message.SaslHandshakeResponseData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The split pair as the host chains it on one connection: client filter first, cluster filter next. */
class ClientClusterAuthenticationTest {

  @TempDir
  Path dir;
  private final List<Runnable> closers = new ArrayList<>();
  private final TestFilterContext ctx = new TestFilterContext();

  @AfterEach
  void close() {
    closers.forEach(Runnable::run);
  }

  @Test
  void clientFilterValidatesScramAndForwardsTheServerFinalInTheNextResponse() throws Exception {
    var provider = new SecretsManagerConfigProvider();
    provider.configure(Map.of("aws.region", "split-scram"));
    provider.createSecret("SCRAM_alice", ScramUtils.generateScramCredential("alice-secret").toJsonString());
    String yaml = """
        clientAuth:
          sasl:
            mechanism: SCRAM-SHA-256
            scram: {secretStore: {name: scram, provider: {type: AWS, config: {region: split-scram}}}}
        """;
    ClientAuthenticationFilter filter = clientFilter(yaml);
    SaslClient client = scramClient("alice-secret");

    assertTrue(send(filter, ctx, handshake("SCRAM-SHA-256")).forwarded());
    Result serverFirst = send(filter, ctx, auth(client.evaluateChallenge(new byte[0])));
    assertFalse(serverFirst.forwarded());
    Result clientFinal = send(filter, ctx, auth(client.evaluateChallenge(authBytes(serverFirst))));
    assertTrue(clientFinal.forwarded());
    assertEquals("alice", ctx.subject.principals().iterator().next().name());

    Result answer = (Result) await(filter.onResponse(ApiKeys.SASL_AUTHENTICATE, (short) 2, new ResponseHeaderData(),
        new SaslAuthenticateResponseData(), ctx));
    client.evaluateChallenge(authBytes(answer));
    assertTrue(client.isComplete());

    // A wrong proof is answered by the filter itself and closes the connection.
    TestFilterContext other = new TestFilterContext();
    ClientAuthenticationFilter second = clientFilter(yaml);
    SaslClient wrong = scramClient("wrong");
    send(second, other, handshake("SCRAM-SHA-256"));
    Result first = send(second, other, auth(wrong.evaluateChallenge(new byte[0])));
    Result refused = send(second, other, auth(wrong.evaluateChallenge(authBytes(first))));
    assertEquals(Errors.SASL_AUTHENTICATION_FAILED.code(), ((SaslAuthenticateResponseData) refused.message()).errorCode());
    assertTrue(refused.closeConnection());
  }

  @Test
  void clusterFilterLogsInAsTheAuthenticatedUserAndAnswersTheClientsSasl() throws Exception {
    ClientAuthenticationFilter client = clientFilter(plainClient());
    ClusterAuthenticationFilter cluster = clusterFilter();
    ctx.brokerAnswers.add(new SaslHandshakeResponseData().setMechanisms(List.of("PLAIN")));
    ctx.brokerAnswers.add(new SaslAuthenticateResponseData().setAuthBytes(new byte[0]));

    var handshake = (SaslHandshakeResponseData) send(cluster, ctx, forwarded(client, handshake("PLAIN"))).message();
    Result login = send(cluster, ctx, forwarded(client, plain("alice", "alice-secret")));

    assertEquals(List.of("PLAIN"), handshake.mechanisms());
    assertEquals(Errors.NONE.code(), ((SaslAuthenticateResponseData) login.message()).errorCode());
    assertFalse(login.forwarded());
    assertEquals("\u0000svc-alice\u0000svc-pass",
        new String(((SaslAuthenticateRequestData) ctx.sent.get(1)).authBytes(), UTF_8));
    assertFalse(cluster.shouldHandleRequest(ApiKeys.METADATA, (short) 12));

    // A broker that refuses the stored credential fails the client's login and closes it.
    TestFilterContext refusing = new TestFilterContext();
    refusing.brokerAnswers.add(new SaslHandshakeResponseData().setMechanisms(List.of("PLAIN")));
    refusing.brokerAnswers.add(new SaslAuthenticateResponseData()
        .setErrorCode(Errors.SASL_AUTHENTICATION_FAILED.code()).setErrorMessage("bad credential"));
    ClientAuthenticationFilter client2 = clientFilter(plainClient());
    ClusterAuthenticationFilter cluster2 = clusterFilter();
    send(cluster2, refusing, forwarded(client2, refusing, handshake("PLAIN")));
    Result refused = send(cluster2, refusing, forwarded(client2, refusing, plain("alice", "alice-secret")));
    assertEquals(Errors.SASL_AUTHENTICATION_FAILED.code(), ((SaslAuthenticateResponseData) refused.message()).errorCode());
    assertTrue(refused.closeConnection());
    // Before the cluster leg is up, other requests wait for it too.
    assertTrue(cluster2.shouldHandleRequest(ApiKeys.METADATA, (short) 12));
  }

  private ClientAuthenticationFilter clientFilter(String yaml) {
    var factory = new ClientAuthenticationFilterFactory();
    var initData = factory.initialize(FACTORY_CONTEXT, config(ClientAuthenticationFilterFactory.Config.class, yaml));
    closers.add(() -> factory.close(initData));
    return factory.createFilter(FACTORY_CONTEXT, initData);
  }

  private ClusterAuthenticationFilter clusterFilter() throws Exception {
    Path secrets = Files.createDirectories(dir.resolve("secrets"));
    Files.writeString(secrets.resolve("alice"), "svc-alice:svc-pass");
    Path jaas = Files.writeString(dir.resolve("cluster.jaas"),
        "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"%s\" password=\"%s\";");
    var factory = new ClusterAuthenticationFilterFactory();
    var initData = factory.initialize(FACTORY_CONTEXT, config(ClusterAuthenticationFilterFactory.Config.class, """
        clusterAuth:
          sasl:
            mechanism: PLAIN
            callbackHandlerClass: org.apache.kafka.common.security.authenticator.SaslClientCallbackHandler
            jaasConfig: {file: "%s"}
        secretStore: {name: files, provider: {type: File, config: {path: "%s"}}}
        """.formatted(jaas, secrets)));
    closers.add(() -> factory.close(initData));
    return factory.createFilter(FACTORY_CONTEXT, initData);
  }

  private String plainClient() throws Exception {
    Path jaas = Files.writeString(dir.resolve("plain.jaas"),
        "org.apache.kafka.common.security.plain.PlainLoginModule required user_alice=\"alice-secret\";");
    return """
        clientAuth:
          sasl:
            mechanism: PLAIN
            callbackHandlerClass: org.apache.kafka.common.security.plain.internals.PlainServerCallbackHandler
            jaasConfig: {file: "%s"}
        """.formatted(jaas);
  }

  private static SaslClient scramClient(String password) throws Exception {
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

  private ApiMessage forwarded(RequestFilter filter, ApiMessage request) {
    return forwarded(filter, ctx, request);
  }

  /** What the client filter passes on to the next filter in the chain. */
  private static ApiMessage forwarded(RequestFilter filter, TestFilterContext context, ApiMessage request) {
    Result result = send(filter, context, request);
    assertTrue(result.forwarded());
    return result.message();
  }

  private static Result send(RequestFilter filter, TestFilterContext context, ApiMessage request) {
    ApiKeys apiKey = ApiKeys.forId(request.apiKey());
    assertTrue(filter.shouldHandleRequest(apiKey, apiKey.latestVersion()));
    return (Result) await(filter.onRequest(apiKey, apiKey.latestVersion(),
        new RequestHeaderData().setRequestApiKey(request.apiKey()), request, context));
  }

  private static byte[] authBytes(Result result) {
    return ((SaslAuthenticateResponseData) result.message()).authBytes();
  }

  private static SaslHandshakeRequestData handshake(String mechanism) {
    return new SaslHandshakeRequestData().setMechanism(mechanism);
  }

  private static SaslAuthenticateRequestData plain(String user, String password) {
    return auth(("\u0000" + user + "\u0000" + password).getBytes(UTF_8));
  }

  private static SaslAuthenticateRequestData auth(byte[] bytes) {
    return new SaslAuthenticateRequestData().setAuthBytes(bytes);
  }
}
