package io.confluent.gateway.filter.saslextension;

import static io.confluent.gateway.filter.testutil.TestFilterContext.FACTORY_CONTEXT;
import static io.confluent.gateway.filter.testutil.TestFilterContext.await;
import static io.confluent.gateway.filter.testutil.TestFilterContext.config;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.gateway.filter.testutil.TestFilterContext;
import io.confluent.gateway.filter.testutil.TestFilterContext.Result;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateRequestData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.proxy.filter.SaslAuthenticateRequestFilter;

import java.util.Map;

import org.apache.kafka.common.security.auth.SaslExtensions;
import org.apache.kafka.common.security.oauthbearer.internals.OAuthBearerClientInitialResponse;
import org.junit.jupiter.api.Test;

class SaslExtensionTest {

  @Test
  void configuredExtensionsAreMergedIntoTheOauthBearerInitialResponse() throws Exception {
    SaslExtension factory = new SaslExtension();
    var initData = factory.initialize(FACTORY_CONTEXT, config(SaslExtension.Config.class,
        "sasl: {mechanism: oauthbearer, extensionHeaders: {tenant: t1, pool: gateway}}"));
    var filter = (SaslAuthenticateRequestFilter) factory.createFilter(FACTORY_CONTEXT, initData);
    byte[] initial = new OAuthBearerClientInitialResponse("a.b.c", "alice",
        new SaslExtensions(Map.of("pool", "client", "region", "eu"))).toBytes();

    var merged = new OAuthBearerClientInitialResponse(send(filter, initial).authBytes());

    assertEquals("a.b.c", merged.tokenValue());
    assertEquals("alice", merged.authorizationId());
    assertEquals(Map.of("tenant", "t1", "pool", "gateway", "region", "eu"), merged.extensions().map());

    // Bytes that are no OAUTHBEARER initial response go on unchanged.
    byte[] plain = "\u0000alice\u0000secret".getBytes(UTF_8);
    assertArrayEquals(plain, send(filter, plain).authBytes());

    // Any other mechanism is refused when the config is read.
    var refused = assertThrows(IllegalArgumentException.class,
        () -> config(SaslExtension.Config.class, "sasl: {mechanism: PLAIN}"));
    assertTrue(refused.getMessage().contains("Only OAUTHBEARER is supported"));
  }

  private static SaslAuthenticateRequestData send(SaslAuthenticateRequestFilter filter, byte[] bytes) {
    Result result = (Result) await(filter.onSaslAuthenticateRequest(ApiKeys.SASL_AUTHENTICATE.latestVersion(),
        new RequestHeaderData(), new SaslAuthenticateRequestData().setAuthBytes(bytes), new TestFilterContext()));
    assertTrue(result.forwarded());
    return (SaslAuthenticateRequestData) result.message();
  }
}
