package io.confluent.gateway.filter.authswap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.gateway.filter.authswap.client.sasl.scram.ScramUtils;
import io.confluent.gateway.filter.authswap.cluster.SaslClusterAuthProcessor;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;
import io.confluent.gateway.filter.authswap.metrics.AuthSwapMeter;
import io.confluent.gateway.filter.authswap.metrics.AuthSwapMeter.OperationOutcome;
import io.confluent.gateway.filter.authswap.metrics.MicrometerAuthSwapMeter;
import io.confluent.gateway.filter.authswap.secretstore.Credential;
import io.confluent.gateway.filter.authswap.secretstore.SecretStoreFactory;
import io.confluent.gateway.filter.authswap.secretstore.file.FileSecretStore;
import io.confluent.gateway.filter.testutil.SaslSetup;
import io.confluent.gateway.filter.testutil.TestFilterContext;
import io.confluent.gateway.filter.testutil.TestFilterContext.Result;
import io.kroxylicious.kafka.common.message.MetadataRequestData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateRequestData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateResponseData;
import io.kroxylicious.kafka.common.message.SaslHandshakeRequestData;
import io.kroxylicious.kafka.common.message.SaslHandshakeResponseData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Phaser;

import javax.security.sasl.SaslClient;

import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.security.authenticator.SaslClientCallbackHandler;
import org.jose4j.jwk.EcJwkGenerator;
import org.jose4j.jwk.EllipticCurveJsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.keys.EllipticCurves;
import org.junit.jupiter.api.Test;

class AuthSwapTest extends SaslSetup {

  private static final String CLUSTER_NONE = "clusterAuth: {none: {}}\n";

  @Test
  void plainClientLogsInAgainstTheJaasUsers() throws Exception {
    AuthSwapFilter filter = filter(plainClient() + CLUSTER_NONE);

    assertEquals(0, ((SaslHandshakeResponseData) send(filter, handshake("PLAIN")).message()).errorCode());
    var answer = (SaslAuthenticateResponseData) send(filter, plain("alice", "alice-secret")).message();

    assertEquals(Errors.NONE.code(), answer.errorCode());
    assertEquals("alice", principal());
    assertFalse(filter.shouldHandleRequest(ApiKeys.METADATA, (short) 12));
  }

  @Test
  void failedClientLoginIsAnsweredWithTheApiErrorResponse() throws Exception {
    AuthSwapFilter filter = filter(plainClient() + CLUSTER_NONE);
    send(filter, handshake("PLAIN"));

    Result result = send(filter, plain("alice", "wrong"));

    assertEquals(Errors.SASL_AUTHENTICATION_FAILED.code(), ((SaslAuthenticateResponseData) result.message()).errorCode());
    assertTrue(result.closeConnection());
    assertNull(ctx.subject);
  }

  @Test
  void scramSha256ClientLogsInWithTheStoredCredential() throws Exception {
    scramLogin(filter(scramClient("scram-login") + CLUSTER_NONE));
  }

  @Test
  void scramSha256ClientLogsInWithACredentialFromAFolderStore() throws Exception {
    Path secrets = Files.createDirectories(dir.resolve("scram"));
    Files.writeString(secrets.resolve("SCRAM_alice"), ScramUtils.generateScramCredential("alice-secret").toJsonString());

    scramLogin(filter("""
        clientAuth:
          sasl:
            mechanism: SCRAM-SHA-256
            scram: {secretStore: {name: scram-files, provider: {type: File, config: {path: "%s"}}}}
        """.formatted(secrets) + CLUSTER_NONE));
  }

  private void scramLogin(AuthSwapFilter filter) throws Exception {
    SaslClient client = scramSaslClient("alice-secret");

    send(filter, handshake("SCRAM-SHA-256"));
    var serverFirst = (SaslAuthenticateResponseData) send(filter, auth(client.evaluateChallenge(new byte[0]))).message();
    var serverFinal = (SaslAuthenticateResponseData) send(filter, auth(client.evaluateChallenge(serverFirst.authBytes()))).message();
    client.evaluateChallenge(serverFinal.authBytes());

    assertTrue(client.isComplete());
    assertEquals("alice", principal());
  }

  @Test
  void oauthBearerClientLogsInWithATokenSignedByTheJwksKey() throws Exception {
    EllipticCurveJsonWebKey key = EcJwkGenerator.generateJwk(EllipticCurves.P256);
    key.setKeyId("k1");
    Path jwks = write("jwks.json", new JsonWebKeySet(key).toJson());
    Path jaas = write("oauth.jaas", "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required;");
    // Kafka reads a JWKS URL only when the operator allows it.
    System.setProperty("org.apache.kafka.sasl.oauthbearer.allowed.urls", jwks.toUri().toString());
    closers.add(() -> System.clearProperty("org.apache.kafka.sasl.oauthbearer.allowed.urls"));
    AuthSwapFilter filter = filter("""
        clientAuth:
          sasl:
            mechanism: OAUTHBEARER
            callbackHandlerClass: org.apache.kafka.common.security.oauthbearer.OAuthBearerValidatorCallbackHandler
            jaasConfig: {file: "%s"}
            oauth: {jwksEndpointUrl: "%s"}
        """.formatted(jaas, jwks.toUri()) + CLUSTER_NONE);
    JwtClaims claims = new JwtClaims();
    claims.setSubject("alice");
    claims.setIssuedAtToNow();
    claims.setExpirationTimeMinutesInTheFuture(5);
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(key.getPrivateKey());
    jws.setKeyIdHeaderValue("k1");
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);

    send(filter, handshake("OAUTHBEARER"));
    var answer = (SaslAuthenticateResponseData) send(filter,
        auth(("n,,\u0001auth=Bearer " + jws.getCompactSerialization() + "\u0001\u0001").getBytes(UTF_8))).message();

    assertEquals(Errors.NONE.code(), answer.errorCode());
    assertEquals("alice", principal());
  }

  @Test
  void mtlsClientIsNamedByThePrincipalMappingRules() throws Exception {
    try (InputStream pem = getClass().getResourceAsStream("/client-alice.pem")) {
      ctx.clientCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem);
    }
    AuthSwapFilter filter = filter("""
        clientAuth: {ssl: {principalMappingRules: "RULE:^CN=([^,]+),.*$/$1/,DEFAULT"}}
        """ + CLUSTER_NONE);

    Result result = send(filter, new MetadataRequestData());

    assertTrue(result.forwarded());
    assertEquals("TLS", ctx.saslMechanism);
    assertEquals("alice", principal());
  }

  @Test
  void noneClientRefusesSaslAndLogsInToTheClusterAsAnonymous() throws Exception {
    AuthSwapFilter filter = filter("clientAuth: {none: {}}\n" + saslCluster());
    brokerAccepts();

    var refused = (SaslHandshakeResponseData) send(filter, handshake("PLAIN")).message();
    Result result = send(filter, new MetadataRequestData());

    assertEquals(Errors.UNSUPPORTED_SASL_MECHANISM.code(), refused.errorCode());
    assertTrue(result.forwarded());
    assertEquals("\u0000svc-anonymous\u0000anon-pass", sentAuthBytes());
  }

  @Test
  void clusterLegSwapsTheClientForItsStoredCredential() throws Exception {
    AuthSwapFilter filter = filter(plainClient() + saslCluster());
    brokerAccepts();
    send(filter, handshake("PLAIN"));

    var answer = (SaslAuthenticateResponseData) send(filter, plain("alice", "alice-secret")).message();

    assertEquals(Errors.NONE.code(), answer.errorCode());
    assertEquals("PLAIN", ((SaslHandshakeRequestData) ctx.sent.get(0)).mechanism());
    assertEquals("\u0000svc-alice\u0000svc-pass", sentAuthBytes());

    // A broker that refuses the stored credential fails the client's login and closes it.
    TestFilterContext refusing = new TestFilterContext();
    refusing.brokerAnswers.add(new SaslHandshakeResponseData().setMechanisms(List.of("PLAIN")));
    refusing.brokerAnswers.add(new SaslAuthenticateResponseData()
        .setErrorCode(Errors.SASL_AUTHENTICATION_FAILED.code()).setErrorMessage("bad credential"));
    AuthSwapFilter second = filter(plainClient() + saslCluster());
    send(second, refusing, handshake("PLAIN"));
    Result result = send(second, refusing, plain("alice", "alice-secret"));
    assertEquals(Errors.SASL_AUTHENTICATION_FAILED.code(), ((SaslAuthenticateResponseData) result.message()).errorCode());
    assertTrue(result.closeConnection());
  }

  @Test
  void clusterLoginRefusedInItsLastRoundIsCountedAsAFailure() throws Exception {
    // CRAM-MD5 takes two rounds: the broker's challenge, then the client's answer that completes it.
    var config = TestFilterContext.config(AuthSwap.Config.class,
        plainClient() + saslCluster().replace("mechanism: PLAIN", "mechanism: CRAM-MD5"));
    var registry = new SimpleMeterRegistry();
    var processor = new SaslClusterAuthProcessor(SecretStoreFactory.createSecretStore(config.secretStore().provider()),
        new SaslClientCallbackHandler(), config.clusterAuth(), new Session(),
        new AuthMetricsRecorder(new MicrometerAuthSwapMeter(registry)));
    ctx.brokerAnswers.add(new SaslHandshakeResponseData().setMechanisms(List.of("CRAM-MD5")));
    ctx.brokerAnswers.add(new SaslAuthenticateResponseData().setAuthBytes("<1.2@broker>".getBytes(UTF_8)));
    ctx.brokerAnswers.add(new SaslAuthenticateResponseData().setErrorCode(Errors.SASL_AUTHENTICATION_FAILED.code()));

    assertThrows(IllegalStateException.class, () -> TestFilterContext.await(processor.authenticate(ctx, "alice")));
    assertTrue(new String(((SaslAuthenticateRequestData) ctx.sent.get(2)).authBytes(), UTF_8).startsWith("svc-alice "));
    assertEquals(1, registry.get(AuthSwapMeter.CLUSTER_AUTH_METRIC_NAME).tag("result", "failure").counter().count());
  }

  @Test
  void clientExpiryOfZeroSendsTheConfiguredMaximum() {
    Session session = new Session();
    session.updateClientToGatewaySession(0L);

    assertEquals(60_000, session.calculateRemainingSessionTimeMs(60_000L, ctx));
  }

  @Test
  void storedSecretIsSplitAtTheSeparatorAsWritten() {
    Credential credential = new FileSecretStore().getCredentialFrom("svc-alice|svc-pass", "|");

    assertEquals("svc-alice", credential.username());
    assertEquals("svc-pass", credential.password().map(Password::value).orElseThrow());
  }

  @Test
  void meterRecordsEachCallUnderItsOwnTags() throws Exception {
    var registry = new SimpleMeterRegistry();
    var meter = new MicrometerAuthSwapMeter(registry);
    meter.stopTimer(meter.startTimer(), AuthSwapMeter.SECRET_STORE_LATENCY_METRIC_NAME, Map.of("type", "File", "route", "r1"));
    meter.stopTimer(meter.startTimer(), AuthSwapMeter.SECRET_STORE_LATENCY_METRIC_NAME, Map.of("route", "r2"));
    assertEquals(List.of(Tag.of("route", "r2")),
        registry.get(AuthSwapMeter.SECRET_STORE_LATENCY_METRIC_NAME).tags("route", "r2").timer().getId().getTags());

    // Two connections recording at the same time.
    int times = 100_000;
    Phaser start = new Phaser(2);
    Thread other = new Thread(() -> record(meter, start, OperationOutcome.FAILURE, "r2", times));
    other.start();
    record(meter, start, OperationOutcome.SUCCESS, "r1", times);
    other.join();
    assertEquals(times, registry.get(AuthSwapMeter.CLUSTER_AUTH_METRIC_NAME).tags("result", "success", "route", "r1").counter().count());
    assertEquals(times, registry.get(AuthSwapMeter.CLUSTER_AUTH_METRIC_NAME).tags("result", "failure", "route", "r2").counter().count());
    assertEquals(times, registry.get(AuthSwapMeter.AUTH_LATENCY_METRIC_NAME).tags("route", "r1").timer().count());
    assertEquals(times, registry.get(AuthSwapMeter.AUTH_LATENCY_METRIC_NAME).tags("route", "r2").timer().count());
  }

  private static void record(MicrometerAuthSwapMeter meter, Phaser start, OperationOutcome outcome, String route, int times) {
    start.arriveAndAwaitAdvance();
    for (int i = 0; i < times; i++) {
      meter.incrementClusterAuth(outcome, route);
      meter.stopTimer(meter.startTimer(), AuthSwapMeter.AUTH_LATENCY_METRIC_NAME, Map.of("route", route));
    }
  }

  private void brokerAccepts() {
    ctx.brokerAnswers.add(new SaslHandshakeResponseData().setMechanisms(List.of("PLAIN")));
    ctx.brokerAnswers.add(new SaslAuthenticateResponseData().setAuthBytes(new byte[0]));
  }

  private String sentAuthBytes() {
    return new String(((SaslAuthenticateRequestData) ctx.sent.get(1)).authBytes(), UTF_8);
  }

  private AuthSwapFilter filter(String yaml) {
    return filter(new AuthSwap(), AuthSwap.Config.class, yaml);
  }

  private Result send(AuthSwapFilter filter, ApiMessage request) {
    return send(filter, ctx, request);
  }

  private String principal() {
    return ctx.subject.principals().iterator().next().name();
  }

  private Path write(String name, String content) throws Exception {
    return Files.writeString(dir.resolve(name), content);
  }
}
