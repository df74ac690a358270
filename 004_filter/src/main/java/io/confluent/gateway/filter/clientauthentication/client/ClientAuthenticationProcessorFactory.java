/*
 * Chooses the client-side authentication processor from the configured ClientAuth by checking
 * sasl, then ssl, then none, so the first non-null strategy wins when several are set. The SASL
 * processor gets the validator callback handler, the mechanism, the reauthentication interval and
 * a fresh Session. The mTLS and none processors get the metrics recorder, and mTLS also gets the
 * ssl settings.
 */
package io.confluent.gateway.filter.clientauthentication.client;

import io.confluent.gateway.common.security.ClientAuth;
import io.confluent.gateway.filter.authswap.Session;
import io.confluent.gateway.filter.authswap.client.ClientAuthProcessor;
import io.confluent.gateway.filter.authswap.client.MtlsClientAuthProcessor;
import io.confluent.gateway.filter.authswap.client.NoneClientAuthProcessor;
import io.confluent.gateway.filter.authswap.client.SaslClientAuthProcessor;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;
import io.confluent.gateway.filter.clientauthentication.ClientAuthenticationFilterInitData;

public final class ClientAuthenticationProcessorFactory {

  private ClientAuthenticationProcessorFactory() {
  }

  public static ClientAuthProcessor create(
      ClientAuthenticationFilterInitData initData,
      AuthMetricsRecorder recorder
  ) {
    ClientAuth clientAuth = initData.clientAuth();
    if (clientAuth.sasl() != null) {
      return new SaslClientAuthProcessor(
          initData.validatorCallbackHandler(),
          clientAuth.sasl().mechanism(),
          clientAuth.connectionsMaxReAuthMs(),
          new Session(),
          recorder,
          true
      );
    } else if (clientAuth.ssl() != null) {
      return new MtlsClientAuthProcessor(null, recorder, clientAuth.ssl());
    } else if (clientAuth.none() != null) {
      return new NoneClientAuthProcessor(null, recorder);
    }

    // Reached when sasl, ssl and none are all null.
    throw new IllegalArgumentException("No valid client authentication strategy configured");
  }
}
