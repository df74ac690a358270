package io.confluent.gateway.filter.authswap.cluster;

import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.proxy.filter.FilterContext;

import java.util.Arrays;
import java.util.concurrent.CompletionStage;

/**
 * Interface for processing cluster authentication for all mechanism types.
 *
 * <p>This interface defines the contract for establishing and maintaining authenticated
 * connections between the Gateway and the Kafka cluster, regardless of the authentication
 * mechanism used (SASL or NONE).
 *
 * <p>Implementations handle both initial authentication and re-authentication scenarios
 * based on session lifetime management and provide a unified interface for different
 * authentication strategies.
 */
public interface ClusterAuthProcessor {

    /**
     * Authenticates the user with the configured cluster.
     * This method orchestrate all the steps required to authenticate with the cluster.
     *
     * @param context The filter context for sending requests
     * @param incomingClientId The client ID from the incoming request
     * @return CompletionStage that completes with AuthData on success
     */
    CompletionStage<AuthData> authenticate(FilterContext context, String incomingClientId);

    /**
     * Processes an authentication response received from the broker.
     *
     * @param responseEvent The response from the broker
     * @param context The filter context
     * @return CompletionStage that completes with AuthData containing the final auth bytes
     */
    CompletionStage<AuthData> handleClusterAuthenticateResponse(
        Object responseEvent, FilterContext context);

    /**
     * Determines if this authentication processor should intercept and handle the given API request
     * when the Gateway-to-Cluster connection requires initial authentication.
     *
     * @param apiKey The Kafka API key of the request
     * @param apiVersion The API version of the request
     * @return true if this request should be intercepted for authentication, false otherwise
     */
    boolean shouldInterceptForGatewayAuth(ApiKeys apiKey, short apiVersion);

    /**
     * Determines if this authentication processor should intercept and handle the given API request
     * during a re-authentication scenario when the authentication or session is expiring.
     *
     * @param apiKey The Kafka API key of the request
     * @param apiVersion The API version of the request
     * @return true if this request should be intercepted for re-authentication, false otherwise
     */
    boolean shouldInterceptForGatewayReauth(ApiKeys apiKey, short apiVersion);

    /**
     * Result of cluster authentication.
     *
     * @param authBytes The auth bytes resulting from the cluster authentication.
     */
    record AuthData(byte[] authBytes) {

        /**
         * The default record equals compares the array reference. This compares content, so two
         * AuthData holding equal bytes are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof AuthData other)) {
                return false;
            }
            return Arrays.equals(authBytes, other.authBytes);
        }

        @Override
        public int hashCode() {
            // Hashes the array content so that it stays consistent with equals.
            return Arrays.hashCode(authBytes);
        }

        @Override
        public String toString() {
            // Prints the byte values rather than the array identity, so auth bytes appear in any
            // log line that prints an AuthData.
            return "AuthData{" + "authBytes=" + Arrays.toString(authBytes) + '}';
        }
    }
}
