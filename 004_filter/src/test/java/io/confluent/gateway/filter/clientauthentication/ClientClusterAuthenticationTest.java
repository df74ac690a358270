package io.confluent.gateway.filter.clientauthentication;

import static io.confluent.gateway.filter.testutil.TestFilterContext.await;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.gateway.filter.clusterauthentication.ClusterAuthenticationFilter;
import io.confluent.gateway.filter.clusterauthentication.ClusterAuthenticationFilterFactory;
import io.confluent.gateway.filter.testutil.SaslSetup;
import io.confluent.gateway.filter.testutil.TestFilterContext;
import io.confluent.gateway.filter.testutil.TestFilterContext.Result;
import io.kroxylicious.kafka.common.message.ResponseHeaderData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateRequestData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateResponseData;
import io.kroxylicious.kafka.common.message.SaslHandshakeResponseData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.filter.RequestFilter;

import java.util.List;

import javax.security.sasl.SaslClient;

import org.junit.jupiter.api.Test;

/** The split pair as the host chains it on one connection: client filter first, cluster filter next. */
class ClientClusterAuthenticationTest extends SaslSetup {

  @Test
  void clientFilterValidatesScramAndForwardsTheServerFinalInTheNextResponse() throws Exception {
    String yaml = scramClient("split-scram");
    ClientAuthenticationFilter filter = clientFilter(yaml);
    SaslClient client = scramSaslClient("alice-secret");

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
    SaslClient wrong = scramSaslClient("wrong");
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
    ClientAuthenticationFilter secondClient = clientFilter(plainClient());
    ClusterAuthenticationFilter secondCluster = clusterFilter();
    send(secondCluster, refusing, forwarded(secondClient, refusing, handshake("PLAIN")));
    Result refused = send(secondCluster, refusing, forwarded(secondClient, refusing, plain("alice", "alice-secret")));
    assertEquals(Errors.SASL_AUTHENTICATION_FAILED.code(), ((SaslAuthenticateResponseData) refused.message()).errorCode());
    assertTrue(refused.closeConnection());
    // Before the cluster leg is up, other requests wait for it too.
    assertTrue(secondCluster.shouldHandleRequest(ApiKeys.METADATA, (short) 12));
  }

  private ClientAuthenticationFilter clientFilter(String yaml) {
    return filter(new ClientAuthenticationFilterFactory(), ClientAuthenticationFilterFactory.Config.class, yaml);
  }

  private ClusterAuthenticationFilter clusterFilter() throws Exception {
    return filter(new ClusterAuthenticationFilterFactory(), ClusterAuthenticationFilterFactory.Config.class,
        saslCluster());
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

  private static byte[] authBytes(Result result) {
    return ((SaslAuthenticateResponseData) result.message()).authBytes();
  }
}
