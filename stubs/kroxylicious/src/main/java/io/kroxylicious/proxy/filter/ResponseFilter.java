// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.filter;

import java.util.concurrent.CompletionStage;

import io.kroxylicious.kafka.common.message.ResponseHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;

public interface ResponseFilter extends Filter {

    default boolean shouldHandleResponse(ApiKeys apiKey, short apiVersion) {
        return true;
    }

    CompletionStage<ResponseFilterResult> onResponse(ApiKeys apiKey, short apiVersion, ResponseHeaderData header,
                                                     ApiMessage response, FilterContext context);
}
