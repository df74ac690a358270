package io.confluent.gateway.filter.authswap.config;

import io.confluent.gateway.filter.authswap.AuthSwap;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;

import java.util.Map;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

/**
 * A wrapper class containing the complete configuration and callback handlers for the
 * AuthSwap filter.
 *
 * <p>
 * This record aggregates the following components needed for filter operations:
 * <ul>
 * <li>Filter configuration settings</li>
 * <li>SASL callback handlers for client and cluster authentication</li>
 * <li>Secret store implementation for credential management</li>
 * </ul>
 */
public record AuthSwapFilterConfig(
    AuthSwap.Config config,
    Map<String, AuthenticateCallbackHandler> validatorCallbackHandler,
    AuthenticateCallbackHandler loginCallbackHandler,
    SecretStore<?> secretStore
) {
}
