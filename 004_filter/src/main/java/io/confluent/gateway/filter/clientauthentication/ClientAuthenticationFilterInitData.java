/*
 * Carries the client auth config, validator handlers keyed by mechanism and the secret store from
 * initialization to each filter; the map and store may be null.
 */
package io.confluent.gateway.filter.clientauthentication;

import io.confluent.gateway.common.security.ClientAuth;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;

import java.util.Map;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

public record ClientAuthenticationFilterInitData(
    ClientAuth clientAuth,
    Map<String, AuthenticateCallbackHandler> validatorCallbackHandler,
    SecretStore<?> secretStore) {
}
