/*
 * Contract for rewriting a SASL authenticate request from a configuration; SaslExtensionFilter
 * forwards whichever instance is returned.
 */
package io.confluent.gateway.filter.saslextension.injector;

import io.confluent.gateway.filter.saslextension.config.SaslExtensionConfig;
import io.kroxylicious.kafka.common.message.SaslAuthenticateRequestData;

public interface SaslExtensionInjector {

    SaslAuthenticateRequestData inject(
            SaslAuthenticateRequestData request,
            SaslExtensionConfig config
    );

}
