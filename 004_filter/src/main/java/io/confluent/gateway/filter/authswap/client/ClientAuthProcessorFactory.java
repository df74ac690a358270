package io.confluent.gateway.filter.authswap.client;

import io.confluent.gateway.common.security.ClientAuth;
import io.confluent.gateway.filter.authswap.Session;
import io.confluent.gateway.filter.authswap.config.AuthSwapFilterConfig;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;

/**
 * Factory for creating client authentication processor instances.
 * Examines the configured client authentication type and creates the appropriate processor.
 */
public class ClientAuthProcessorFactory {

    /**
     * Creates a client authentication processor based on the configured client authentication type.
     *
     * @param config the authentication configuration
     * @param session the authentication session
     * @param recorder the metrics recorder
     * @return the appropriate client authentication processor
     * @throws IllegalArgumentException if configuration is invalid
     */
    public static ClientAuthProcessor createClientAuthProcessor(AuthSwapFilterConfig config, Session session, AuthMetricsRecorder recorder) {
        // Precedence is sasl, then ssl, then none. If several are configured, the first non-null
        // one wins.
        ClientAuth clientAuth = config.config().clientAuth();

        if (clientAuth.sasl() != null) {
            return new SaslClientAuthProcessor(config, session, recorder);
        } else if (clientAuth.ssl() != null) {
            return new MtlsClientAuthProcessor(session, recorder, clientAuth.ssl());
        } else if (clientAuth.none() != null) {
            return new NoneClientAuthProcessor(session, recorder);
        }

        // Reached only when sasl, ssl and none are all null.
        throw new IllegalArgumentException("No valid auth swap strategy configured");
    }
}
