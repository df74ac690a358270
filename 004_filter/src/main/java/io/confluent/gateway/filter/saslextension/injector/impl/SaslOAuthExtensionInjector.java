package io.confluent.gateway.filter.saslextension.injector.impl;

import io.confluent.gateway.filter.saslextension.config.SaslExtensionConfig;
import io.confluent.gateway.filter.saslextension.injector.SaslExtensionInjector;
import io.kroxylicious.kafka.common.message.SaslAuthenticateRequestData;

import java.util.HashMap;

import javax.security.sasl.SaslException;

import org.apache.kafka.common.security.auth.SaslExtensions;
import org.apache.kafka.common.security.oauthbearer.internals.OAuthBearerClientInitialResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injector implementation for OAUTHBEARER authentication.
 *
 * This strategy performs "Payload Surgery":
 * 1. Validates and parses the incoming bytes using Apache's OAuthBearerClientInitialResponse.
 * 2. Merges virtual cluster configuration headers into the existing extensions.
 * 3. Re-packs the response.
 */
public class SaslOAuthExtensionInjector implements SaslExtensionInjector {
    private static final Logger logger = LoggerFactory.getLogger(SaslOAuthExtensionInjector.class);

    /**
     * Injects vcluster configured custom extensions into the OAuthBearer authentication request payload.
     * @param requestData the incoming sasl authenticate request
     * @param config contains the extension headers as configured in the virtual cluster
     * @return the modified request data with all custom extensions injected in the payload
     */
    @Override
    public SaslAuthenticateRequestData inject(SaslAuthenticateRequestData requestData, SaslExtensionConfig config) {
        try {
            // Throws SaslException when the bytes are not an OAUTHBEARER initial response; the
            // catch below then forwards the request unchanged.
            OAuthBearerClientInitialResponse clientResponse = new OAuthBearerClientInitialResponse(requestData.authBytes());

            // The client's extensions are copied into a mutable map so the configured headers can
            // be merged into it.
            HashMap<String, String> newExtensionMap = new HashMap<>(clientResponse.extensions().map());

            if (config.extensionHeaders() != null) {
                // Configured headers override client extensions of the same name, and client
                // extensions not configured are kept. For example, client {a=1, b=2} with config
                // {b=9} gives {a=1, b=9}.
                newExtensionMap.putAll(config.extensionHeaders());
            }

            // The token and authorization id are carried over as sent; only the extensions change.
            OAuthBearerClientInitialResponse newclientResponse = new OAuthBearerClientInitialResponse(
                    clientResponse.tokenValue(),
                    clientResponse.authorizationId(),
                    new SaslExtensions(newExtensionMap)
            );
            // The auth bytes are replaced only after the new payload is fully built. On any
            // earlier failure the client's original bytes are still in place.
            requestData.setAuthBytes(newclientResponse.toBytes());
            return requestData;
        } catch (SaslException e) {
            // Scenario 1: Known Skip Condition
            // SaslException thrown by the Client if bytes are not a valid OAUTHBEARER message.
            logger.info("Skipping injection: Payload is not a valid OAUTHBEARER initial response.", e);
            return requestData; // Forward original request unmodified
        } catch (Exception e) {
            // Scenario 2: Unexpected Failure
            // Covers NullPointerExceptions, IllegalArgumentExceptions, or logic bugs
            // during map merging or record re-instantiation.
            logger.error("Unexpected error during SASL injection", e);
            // The same request object is returned on every path, modified only if the try block
            // completed.
            return requestData; // Forward original request unmodified
        }
    }
}
