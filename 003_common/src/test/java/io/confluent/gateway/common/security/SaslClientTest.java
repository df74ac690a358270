/*
 * Checks SaslClient, the cluster-side SASL settings, and ClusterAuth.toSaslConfigMap. Builder
 * defaults and build-time checks come first. They are followed by the stricter validate step,
 * which reads JAAS files from a temporary directory, and then the Kafka SASL config map built for
 * a cluster leg.
 */
package io.confluent.gateway.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class SaslClientTest {

  /**
   * A token endpoint alone is enough to build the OAuth client config used by the OAUTHBEARER
   * cases.
   */
  private static final OauthClientConfig OAUTH = OauthClientConfig.builder().tokenEndpointUri(URI.create("https://idp/token")).build();

  @TempDir
  Path dir;

  private static void assertRejected(String message, Executable executable) {
    assertEquals(message, assertThrows(GatewayConfigParseException.class, executable).getMessage());
  }

  @Test
  void refreshWindowFractionsBelowOneAreKeptAndMissingOrNonPositiveOnesDefaulted() {
    // The factor 0.5 is below one and is kept. The jitter is never set and defaults to 0.05, and a
    // backoff of 0 is treated as unset and becomes 100.
    SaslClient sasl = SaslClient.builder().mechanism("PLAIN").refreshWindowFactor(0.5).loginRetryBackoffMs(0L).build();

    assertEquals(List.of(0.5, 0.05), List.of(sasl.refreshWindowFactor(), sasl.refreshWindowJitter()));
    assertEquals(100L, sasl.loginRetryBackoffMs());
  }

  @Test
  void oauthBelongsOnlyToOauthBearer() {
    assertRejected("clusterAuth.sasl.oauth is only valid for the OAUTHBEARER mechanism",
        () -> SaslClient.builder().mechanism("PLAIN").oauth(OAUTH).build());
    // Lowercase oauthbearer passes build, and scopeClaimName defaults to "scope".
    assertEquals("scope", SaslClient.builder().mechanism("oauthbearer").oauth(OAUTH).build().oauth().scopeClaimName());
  }

  @Test
  void validateNeedsAHandlerAnExactMechanismAJaasFileWithContentAndOauthForOauthBearer() throws Exception {
    // A file holding only a space counts as having no content. Contrast the JAAS file on the next
    // line.
    JaasConfig empty = new JaasConfig(Files.writeString(dir.resolve("empty.jaas"), " ").toString());
    JaasConfig jaas = new JaasConfig(Files.writeString(dir.resolve("client.jaas"), "x required;").toString());
    // The builder is shared and changed by each step below, so every case inherits the settings of
    // the one before it, and reordering them changes what each step tests.
    var client = SaslClient.builder().callbackHandlerClass("h").mechanism("PLAIN").jaasConfig(jaas);

    // A separate builder without a handler, so the handler check fails first.
    assertRejected("callbackHandlerClass must not be null or empty", SaslClient.builder().mechanism("PLAIN").jaasConfig(jaas).build()::validate);
    // Build accepts lowercase "plain", but validate needs the exact upper-case name.
    assertRejected("SASL mechanism must be one of: OAUTHBEARER, PLAIN, SCRAM", client.mechanism("plain").build()::validate);
    assertRejected("jaasConfig must not be null", client.mechanism("PLAIN").jaasConfig(null).build()::validate);
    assertRejected("JAAS config file content must not be empty", client.jaasConfig(empty).build()::validate);
    // This step restores the good JAAS file and switches to OAUTHBEARER with no oauth. The next
    // line adds oauth, and validate then passes.
    assertRejected("OauthConfig must be provided for OAUTHBEARER mechanism", client.jaasConfig(jaas).mechanism("OAUTHBEARER").build()::validate);
    client.oauth(OAUTH).build().validate();
  }

  @Test
  void saslConfigMapNeedsSaslAndALoadableHandlerAndAddsOauthLoginSettingsForTheOauthHandler() {
    // A none leg has no SASL settings, so no map can be built from it.
    assertThrows(IllegalStateException.class, () -> ClusterAuth.builder().none(new None()).build().toSaslConfigMap(null));
    // The handler class name cannot be loaded, which surfaces as a RuntimeException with the class
    // name in its message.
    var unknown = ClusterAuth.builder().sasl(SaslClient.builder().mechanism("PLAIN").callbackHandlerClass("no.Such").build()).build();
    assertEquals("Failed to load login callback handler class: no.Such",
        assertThrows(RuntimeException.class, () -> unknown.toSaslConfigMap(null)).getMessage());

    var oauth = ClusterAuth.builder().sasl(SaslClient.builder().mechanism("OAUTHBEARER").oauth(OAUTH)
        .callbackHandlerClass(OAuthBearerLoginCallbackHandler.class.getName()).build()).build();
    // With Kafka's OAuth login handler, the map holds the handler class object under the
    // login-handler key, and the token endpoint is copied in as a string.
    var config = oauth.toSaslConfigMap(new OAuthBearerLoginCallbackHandler());
    assertEquals(OAuthBearerLoginCallbackHandler.class, config.get(SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS));
    assertEquals("https://idp/token", config.get(SaslConfigs.SASL_OAUTHBEARER_TOKEN_ENDPOINT_URL));
  }
}
