/*
 * Rewrites each SASL authenticate request by passing it to the injector held in its configuration,
 * then forwards the result with the header unchanged. The same config instance supplies the
 * injector and is handed to it.
 */
package io.confluent.gateway.filter.saslextension;

import io.confluent.gateway.filter.saslextension.config.SaslExtensionConfig;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateRequestData;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.RequestFilterResult;
import io.kroxylicious.proxy.filter.SaslAuthenticateRequestFilter;

import java.util.concurrent.CompletionStage;

public class SaslExtensionFilter implements SaslAuthenticateRequestFilter {

    final SaslExtensionConfig saslExtensionFilterConfig;

    // ==== Constructor =================================================

    public SaslExtensionFilter(SaslExtensionConfig saslExtensionFilterConfig) {
        this.saslExtensionFilterConfig = saslExtensionFilterConfig;
    }

    // ==== SaslAuthenticateRequest Filter Interface method =============

    @Override
    public CompletionStage<RequestFilterResult> onSaslAuthenticateRequest(
            short apiVersion,
            RequestHeaderData header,
            SaslAuthenticateRequestData request,
            FilterContext context
    ) {

        // The OAuth injector changes and returns the given request object, or returns it untouched
        // when its auth bytes do not parse as an OAUTHBEARER initial response.
        SaslAuthenticateRequestData newRequest = saslExtensionFilterConfig.injector().inject(request, saslExtensionFilterConfig);
        return context.forwardRequest(header, newRequest);

    }
}
