package io.confluent.gateway.filter.authswap.client;

import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.filter.FilterContext;

import java.util.concurrent.CompletionStage;

/**
 * Interface for processing client authentication requests.
 * Defines the contract for handling authentication from client
 * ensuring client identity verification.
 */
public interface ClientAuthProcessor {

    /**
     * Determines if this processor should handle a specific request.
     *
     * @param apiKey the API key of the request
     * @param apiVersion the API version of the request
     * @return true if this processor should handle the request, false otherwise
     */
    boolean shouldHandleRequest(ApiKeys apiKey, short apiVersion);

    /**
     * Processes client authentication for the given request.
     *
     * @param apiKey the API key of the request
     * @param header the request header
     * @param request the request message
     * @param context the filter context
     * @return a future containing the authentication result
     */
    CompletionStage<AuthResult> authenticate(ApiKeys apiKey, RequestHeaderData header,
                                             ApiMessage request, FilterContext context);

    /**
     * Gets the incoming client ID from the current authentication session.
     *
     * @return the client ID, or null if not yet authenticated
     */
    String getIncomingClientId();
}
