package io.confluent.gateway.filter.v2fencing;

import io.kroxylicious.kafka.common.Uuid;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.ResponseHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.utils.ByteBufferOutputStream;
import io.kroxylicious.proxy.authentication.Subject;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.RequestFilterResult;
import io.kroxylicious.proxy.filter.RequestFilterResultBuilder;
import io.kroxylicious.proxy.filter.ResponseFilterResult;
import io.kroxylicious.proxy.filter.filterresultbuilder.CloseOrTerminalStage;
import io.kroxylicious.proxy.filter.filterresultbuilder.TerminalStage;
import io.kroxylicious.proxy.filter.metadata.TopicNameMapping;
import io.kroxylicious.proxy.tls.ClientTlsContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Test double of the proxy's filter context: records what a filter forwards, answers or drops, and
 * resolves topic ids from {@link #topicNames}.
 */
public class FencingTestContext implements FilterContext {

    /** What a filter did with a message: forwarded it, answered with it (shortCircuit) or dropped it. */
    public record Result(ApiMessage message, boolean shortCircuit, boolean drop, boolean close)
            implements RequestFilterResult, ResponseFilterResult {
    }

    public final Map<Uuid, String> topicNames = new HashMap<>();

    @Override
    public CompletionStage<RequestFilterResult> forwardRequest(RequestHeaderData header, ApiMessage request) {
        return CompletableFuture.completedFuture(new Result(request, false, false, false));
    }

    @Override
    public CompletionStage<ResponseFilterResult> forwardResponse(ResponseHeaderData header, ApiMessage response) {
        return CompletableFuture.completedFuture(new Result(response, false, false, false));
    }

    @Override
    public RequestFilterResultBuilder requestFilterResultBuilder() {
        return new RequestFilterResultBuilder() {
            private ApiMessage response;
            private boolean drop;
            private boolean close;

            @Override
            public CloseOrTerminalStage<RequestFilterResult> shortCircuitResponse(ApiMessage message) {
                response = message;
                return this;
            }

            @Override
            public TerminalStage<RequestFilterResult> drop() {
                drop = true;
                return this;
            }

            @Override
            public TerminalStage<RequestFilterResult> withCloseConnection() {
                close = true;
                return this;
            }

            @Override
            public RequestFilterResult build() {
                return new Result(response, response != null, drop, close);
            }

            @Override
            public CompletionStage<RequestFilterResult> completed() {
                return CompletableFuture.completedFuture(build());
            }
        };
    }

    @Override
    public CompletionStage<TopicNameMapping> topicNames(Collection<Uuid> topicIds) {
        Map<Uuid, String> known = new HashMap<>();
        topicIds.stream().filter(topicNames::containsKey).forEach(id -> known.put(id, topicNames.get(id)));
        return CompletableFuture.completedFuture(new TopicNameMapping(known));
    }

    @Override
    public String channelDescriptor() {
        return "test-channel";
    }

    @Override
    public String sessionId() {
        return "test-session";
    }

    @Override
    public String getVirtualClusterName() {
        return "route-a";
    }

    @Override
    public Optional<ClientTlsContext> clientTlsContext() {
        return Optional.empty();
    }

    @Override
    public void clientSaslAuthenticationSuccess(String mechanism, Subject subject) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Subject authenticatedSubject() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteBufferOutputStream createByteBufferOutputStream(int initialCapacity) {
        return new ByteBufferOutputStream(initialCapacity);
    }

    @Override
    public <M extends ApiMessage> CompletionStage<M> sendRequest(RequestHeaderData header, ApiMessage request) {
        throw new UnsupportedOperationException();
    }
}
