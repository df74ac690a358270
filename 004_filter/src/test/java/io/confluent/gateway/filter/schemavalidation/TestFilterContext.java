package io.confluent.gateway.filter.schemavalidation;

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

/** Records what a filter forwards or answers; resolves topic ids from a fixed map. */
class TestFilterContext implements FilterContext {

  final Map<Uuid, String> topics = new HashMap<>();
  ApiMessage forwarded;
  ApiMessage shortCircuit;

  @Override
  public String channelDescriptor() {
    return "test-channel";
  }

  @Override
  public ByteBufferOutputStream createByteBufferOutputStream(int initialCapacity) {
    return new ByteBufferOutputStream(initialCapacity);
  }

  @Override
  public CompletionStage<RequestFilterResult> forwardRequest(RequestHeaderData header, ApiMessage request) {
    forwarded = request;
    return CompletableFuture.completedFuture(new RequestFilterResult() { });
  }

  @Override
  public CompletionStage<ResponseFilterResult> forwardResponse(ResponseHeaderData header, ApiMessage response) {
    forwarded = response;
    return CompletableFuture.completedFuture(new ResponseFilterResult() { });
  }

  @Override
  public CompletionStage<TopicNameMapping> topicNames(Collection<Uuid> topicIds) {
    Map<Uuid, String> names = new HashMap<>();
    topicIds.stream().filter(topics::containsKey).forEach(id -> names.put(id, topics.get(id)));
    return CompletableFuture.completedFuture(new TopicNameMapping(names));
  }

  @Override
  public RequestFilterResultBuilder requestFilterResultBuilder() {
    return new RequestFilterResultBuilder() {
      @Override
      public CloseOrTerminalStage<RequestFilterResult> shortCircuitResponse(ApiMessage response) {
        shortCircuit = response;
        return this;
      }

      @Override
      public TerminalStage<RequestFilterResult> drop() {
        return this;
      }

      @Override
      public TerminalStage<RequestFilterResult> withCloseConnection() {
        return this;
      }

      @Override
      public RequestFilterResult build() {
        return new RequestFilterResult() { };
      }

      @Override
      public CompletionStage<RequestFilterResult> completed() {
        return CompletableFuture.completedFuture(build());
      }
    };
  }

  @Override
  public String sessionId() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getVirtualClusterName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Optional<ClientTlsContext> clientTlsContext() {
    throw new UnsupportedOperationException();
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
  public <M extends ApiMessage> CompletionStage<M> sendRequest(RequestHeaderData header, ApiMessage request) {
    throw new UnsupportedOperationException();
  }
}
