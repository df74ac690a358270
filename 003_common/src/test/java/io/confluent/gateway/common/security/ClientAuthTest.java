/*
 * Checks the builders of client-side authentication, ClientAuth and SaslServer. Invalid
 * combinations fail at build time with GatewayConfigParseException and an exact message. The tests
 * also show the values the builders normalise or fill in.
 */
package io.confluent.gateway.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ClientAuthTest {

  private static final JaasConfig JAAS = new JaasConfig("/j");

  /**
   * Compares the whole exception message, so any wording change in the builders breaks these
   * tests.
   */
  private static void assertRejected(String message, Executable executable) {
    assertEquals(message, assertThrows(GatewayConfigParseException.class, executable).getMessage());
  }

  @Test
  void exactlyOneIdentityWithMappingRulesForSslAndReAuthNeverNegative() {
    String one = "Exactly one of the configs for 'sasl' or 'ssl' or 'none' must be provided for client authentication.";
    // Neither no identity nor two identities is allowed. Both cases share one message.
    assertRejected(one, () -> ClientAuth.builder().build());
    assertRejected(one, () -> ClientAuth.builder().none(new None()).ssl(new Ssl("DEFAULT")).build());
    // A blank rule string is treated like an empty one.
    assertRejected("principalMappingRules cannot be null or empty", () -> ClientAuth.builder().ssl(new Ssl(" ")).build());

    // The lowercase "default" comes back as DEFAULT, and a negative re-auth interval of -1 becomes
    // 0.
    ClientAuth ssl = ClientAuth.builder().ssl(new Ssl("default")).connectionsMaxReAuthMs(-1L).build();
    assertEquals("DEFAULT", ssl.ssl().principalMappingRules());
    assertEquals(0L, ssl.connectionsMaxReAuthMs());
  }

  @Test
  void saslServerSettingsMustMatchTheMechanism() {
    var oauth = OauthServerConfig.builder().jwksEndpointUrl(URI.create("https://idp/jwks")).build();
    var scram = ScramServerConfig.builder().build();
    // The mechanism is checked first; a blank one fails before any other setting is looked at.
    assertRejected("clientAuth.sasl.mechanism must not be null or empty", () -> SaslServer.builder().mechanism(" ").build());
    assertRejected("clientAuth.sasl.mechanism must be one of PLAIN, OAUTHBEARER, or a SCRAM mechanism: GSSAPI",
        () -> SaslServer.builder().mechanism("GSSAPI").build());
    assertRejected("clientAuth.sasl.oauth is only valid for OAUTHBEARER mechanism",
        () -> SaslServer.builder().mechanism("PLAIN").oauth(oauth).build());
    assertRejected("clientAuth.sasl.scram is only valid for SCRAM mechanisms",
        () -> SaslServer.builder().mechanism("PLAIN").scram(scram).build());
    // PLAIN with only a handler still needs a JAAS file. OAUTHBEARER below fails on the missing
    // handler.
    assertRejected("clientAuth.sasl with mechanism PLAIN requires a jaasConfig",
        () -> SaslServer.builder().mechanism("PLAIN").callbackHandlerClass("h").build());
    assertRejected("clientAuth.sasl with mechanism OAUTHBEARER requires a callbackHandlerClass",
        () -> SaslServer.builder().mechanism("OAUTHBEARER").build());
    assertRejected("clientAuth.sasl with a SCRAM mechanism must not specify oauth, jaasConfig, or callbackHandlerClass",
        () -> SaslServer.builder().mechanism("SCRAM-SHA-256").jaasConfig(JAAS).build());
  }

  @Test
  void anyScramMechanismGetsDefaultScramSettings() {
    // Lowercase scram-sha-512 is accepted. The built ClientAuth reports isScram and holds default
    // SCRAM settings, a 600000 ms credentials TTL and alterScramCredentials false, though none
    // were given.
    var scram = ClientAuth.builder().sasl(SaslServer.builder().mechanism("scram-sha-512").build()).build();
    assertEquals(true, scram.isScram());
    assertEquals(600_000L, scram.sasl().scram().scramCredentialsTtlMs());
    assertEquals(false, scram.sasl().scram().alterScramCredentials());
  }
}
