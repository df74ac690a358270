// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.filter;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

import io.kroxylicious.kafka.common.Uuid;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.ResponseHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.utils.ByteBufferOutputStream;
import io.kroxylicious.proxy.authentication.Subject;
import io.kroxylicious.proxy.filter.metadata.TopicNameMapping;
import io.kroxylicious.proxy.tls.ClientTlsContext;

/**
 * Declares fewer methods than the FilterContext of Kroxylicious, which also has
 * responseFilterResultBuilder, among others.
 */
public interface FilterContext {

    String channelDescriptor();

    String sessionId();

    String getVirtualClusterName();

    Optional<ClientTlsContext> clientTlsContext();

    void clientSaslAuthenticationSuccess(String mechanism, Subject subject);

    Subject authenticatedSubject();

    ByteBufferOutputStream createByteBufferOutputStream(int initialCapacity);

    CompletionStage<RequestFilterResult> forwardRequest(RequestHeaderData header, ApiMessage request);

    CompletionStage<ResponseFilterResult> forwardResponse(ResponseHeaderData header, ApiMessage response);

    RequestFilterResultBuilder requestFilterResultBuilder();

    <M extends ApiMessage> CompletionStage<M> sendRequest(RequestHeaderData header, ApiMessage request);

    CompletionStage<TopicNameMapping> topicNames(Collection<Uuid> topicIds);
}
