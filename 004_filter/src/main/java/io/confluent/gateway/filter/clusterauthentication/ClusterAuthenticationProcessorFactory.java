/*
 * Picks the cluster-side processor from the init data's ClusterAuth, trying sasl before none. The
 * sasl processor takes the secret store and login callback handler, which the filter factory
 * creates only for sasl. Both processors share the caller's Session and recorder, and a config
 * with neither strategy raises IllegalArgumentException.
 */
package io.confluent.gateway.filter.clusterauthentication;

import io.confluent.gateway.common.security.ClusterAuth;
import io.confluent.gateway.filter.authswap.Session;
import io.confluent.gateway.filter.authswap.cluster.ClusterAuthProcessor;
import io.confluent.gateway.filter.authswap.cluster.NoneClusterAuthProcessor;
import io.confluent.gateway.filter.authswap.cluster.SaslClusterAuthProcessor;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;

public final class ClusterAuthenticationProcessorFactory {

  private ClusterAuthenticationProcessorFactory() {
  }

  public static ClusterAuthProcessor create(
      ClusterAuthenticationFilterInitData initData,
      Session session,
      AuthMetricsRecorder recorder
  ) {
    ClusterAuth clusterAuth = initData.clusterAuth();
    if (clusterAuth.sasl() != null) {
      return new SaslClusterAuthProcessor(
          initData.secretStore(),
          initData.loginCallbackHandler(),
          clusterAuth,
          session,
          recorder);
    }
    if (clusterAuth.none() != null) {
      return new NoneClusterAuthProcessor(session, recorder);
    }
    throw new IllegalArgumentException("No valid cluster authentication strategy configured");
  }
}
