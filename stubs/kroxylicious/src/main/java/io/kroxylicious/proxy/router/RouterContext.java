// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.router;

import java.util.Optional;
import java.util.concurrent.CompletionStage;

import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.topology.VirtualNode;

public interface RouterContext {

    String sessionId();

    Optional<VirtualNode> virtualNode();

    VirtualNode anyNode(String routeName);

    VirtualNode nodeForId(int nodeId);

    CompletionStage<ApiMessage> sendRequest(VirtualNode node, RequestHeaderData header, ApiMessage request);

    RouterResponse respondWith(ApiMessage response);

    RouterResponse respondWithError(RequestHeaderData header, ApiMessage request, Errors error, String message);

    RouterResponse respondWithoutReply();
}
