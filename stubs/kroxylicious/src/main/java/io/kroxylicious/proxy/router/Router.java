// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.router;

import java.util.concurrent.CompletionStage;

import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;

public interface Router {

    CompletionStage<RouterResponse> onRequest(ApiKeys apiKey, short apiVersion, RequestHeaderData header,
                                              ApiMessage request, RouterContext context);
}
