/*
 * Carries what initialize builds for later createFilter calls: the cluster auth config and, only
 * for a sasl leg, the login handler and secret store.
 */
package io.confluent.gateway.filter.clusterauthentication;

import io.confluent.gateway.common.security.ClusterAuth;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

public record ClusterAuthenticationFilterInitData(
    ClusterAuth clusterAuth,
    AuthenticateCallbackHandler loginCallbackHandler,
    SecretStore<?> secretStore
) {

}
