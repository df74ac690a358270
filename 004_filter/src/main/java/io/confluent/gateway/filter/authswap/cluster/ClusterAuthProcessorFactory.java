package io.confluent.gateway.filter.authswap.cluster;

import io.confluent.gateway.common.security.ClusterAuth;
import io.confluent.gateway.filter.authswap.Session;
import io.confluent.gateway.filter.authswap.config.AuthSwapFilterConfig;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating ClusterAuthProcessor instances based on configuration.
 *
 * This factory encapsulates the creation logic for different authentication
 * mechanisms
 */
public class ClusterAuthProcessorFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterAuthProcessorFactory.class);

    /**
     * Creates a ClusterAuthProcessor based on the configuration.
     *
     * @param authSwapConfig The filter configuration
     * @param session        The session context to share with the processor.
     * @param recorder       The metrics recorder for cluster auth operations.
     * @return A ClusterAuthProcessor instance
     */
    public static ClusterAuthProcessor createClusterAuthProcessor(
            AuthSwapFilterConfig authSwapConfig,
            Session session,
            AuthMetricsRecorder recorder) {

        // The processor type is fixed once per session, when it is created; later config changes
        // do not switch it.
        ClusterAuth clusterAuth = authSwapConfig.config().clusterAuth();

        // SASL is checked first, so a config that sets both sasl and none gets the SASL processor.
        if (clusterAuth.sasl() != null) {
            LOGGER.info("Creating SaslClusterAuthProcessor for SASL mechanism: {}",
                clusterAuth.sasl().mechanism());
            return new SaslClusterAuthProcessor(authSwapConfig, session, recorder);

        } else if (clusterAuth.none() != null) {
            LOGGER.info("Creating NoAuthClusterAuthProcessor for NONE cluster auth");
            return new NoneClusterAuthProcessor(session, recorder);

        } else {
            // A config with neither mechanism fails here, when the processor is created, rather
            // than during the first authentication.
            throw new IllegalArgumentException(
                "Invalid cluster auth config: no auth mechanism specified");

        }
    }
}
