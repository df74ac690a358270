/*
 * Serves filter unit tests as the per-connection context. forwardRequest and forwardResponse
 * complete at once with a Result marked forwarded, while the result builder yields a Result that
 * is not, so a test reads every outcome through one type. Tests set the public fields before
 * calling a filter and inspect sent, subject and saslMechanism afterwards. sendRequest draws its
 * replies from brokerAnswers in order.
 */
package io.confluent.gateway.filter.testutil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.kroxylicious.kafka.common.Uuid;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.message.ResponseHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.utils.ByteBufferOutputStream;
import io.kroxylicious.proxy.authentication.Subject;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.FilterFactoryContext;
import io.kroxylicious.proxy.filter.RequestFilterResult;
import io.kroxylicious.proxy.filter.RequestFilterResultBuilder;
import io.kroxylicious.proxy.filter.ResponseFilterResult;
import io.kroxylicious.proxy.filter.filterresultbuilder.CloseOrTerminalStage;
import io.kroxylicious.proxy.filter.filterresultbuilder.TerminalStage;
import io.kroxylicious.proxy.filter.metadata.TopicNameMapping;
import io.kroxylicious.proxy.tls.ClientTlsContext;

import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

/**
 * A FilterContext test double for one connection: it records what the filter does (requests sent
 * to the broker, the authenticated subject), answers sendRequest from {@link #brokerAnswers} and
 * resolves topic ids from {@link #topicNames}, leaving out the unknown ones.
 * Forwarded and short-circuited messages come back as {@link Result}.
 */
public class TestFilterContext implements FilterContext {

  /**
   * Factory context with no overridden methods, shared by tests that build filters through their
   * factory.
   */
  public static final FilterFactoryContext FACTORY_CONTEXT = new FilterFactoryContext() { };
  /**
   * Jackson mapper reading YAML, used by config.
   */
  private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

  /** What a filter returned: a forwarded request/response, or a short-circuit response. */
  public record Result(ApiMessage message, boolean forwarded, boolean closeConnection, boolean dropped)
      implements RequestFilterResult, ResponseFilterResult { }

  /** Answers to sendRequest, taken in order; sendRequest fails when none is left. */
  public final Deque<ApiMessage> brokerAnswers = new ArrayDeque<>();
  /** Requests the filter sent to the broker through sendRequest. */
  public final List<ApiMessage> sent = new ArrayList<>();
  /**
   * Topic ids this context can resolve; ids missing here are left out of topicNames results.
   */
  public final Map<Uuid, String> topicNames = new HashMap<>();
  /**
   * Name returned by getVirtualClusterName.
   */
  public String virtualCluster = "route-1";
  /**
   * May stay null; a TLS context is then offered only if tls is set, and it carries no
   * certificate.
   */
  public X509Certificate clientCertificate;
  public boolean tls;
  public Subject subject;
  public String saslMechanism;

  /** Converts a plug-in's YAML config to its config type, as the proxy does with Jackson. */
  public static <T> T config(Class<T> type, String yaml) {
    try {
      // Jackson binds the YAML to the target type, and any read or binding failure is rethrown as
      // IllegalArgumentException.
      return YAML.readValue(yaml, type);
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Waits up to 10 seconds; a timeout, an interruption or a failed stage is rethrown as
   * IllegalStateException.
   */
  public static <T> T await(CompletionStage<T> stage) {
    try {
      return stage.toCompletableFuture().get(10, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Override public String channelDescriptor() { return "test-channel"; }

  @Override public String sessionId() { return "test-session"; }

  @Override public String getVirtualClusterName() { return virtualCluster; }

  @Override
  public Optional<ClientTlsContext> clientTlsContext() {
    // The ClientTlsContext is a lambda that returns the certificate, or empty when
    // clientCertificate is null.
    return tls || clientCertificate != null
        ? Optional.of(() -> Optional.ofNullable(clientCertificate)) : Optional.empty();
  }

  @Override
  public void clientSaslAuthenticationSuccess(String mechanism, Subject subject) {
    // Kept so tests can check the mechanism and so that authenticatedSubject returns this subject.
    this.saslMechanism = mechanism;
    this.subject = subject;
  }

  @Override public Subject authenticatedSubject() { return subject; }

  @Override
  public ByteBufferOutputStream createByteBufferOutputStream(int initialCapacity) {
    return new ByteBufferOutputStream(initialCapacity);
  }

  @Override
  public CompletionStage<RequestFilterResult> forwardRequest(RequestHeaderData header, ApiMessage request) {
    // Completes at once and keeps the very request object in the Result.
    return CompletableFuture.completedStage(new Result(request, true, false, false));
  }

  @Override
  public CompletionStage<ResponseFilterResult> forwardResponse(ResponseHeaderData header, ApiMessage response) {
    return CompletableFuture.completedStage(new Result(response, true, false, false));
  }

  @Override
  @SuppressWarnings("unchecked")
  public <M extends ApiMessage> CompletionStage<M> sendRequest(RequestHeaderData header, ApiMessage request) {
    // Every request is recorded, even when no answer is queued.
    sent.add(request);
    // poll returns null on an empty queue, and that turns into a failed stage.
    ApiMessage answer = brokerAnswers.poll();
    return answer == null
        ? CompletableFuture.failedStage(new IllegalStateException("no broker answer for " + request))
        : CompletableFuture.completedStage((M) answer);
  }

  @Override
  public CompletionStage<TopicNameMapping> topicNames(Collection<Uuid> topicIds) {
    Map<Uuid, String> known = new HashMap<>();
    // Only known ids go into the mapping.
    topicIds.stream().filter(topicNames::containsKey).forEach(id -> known.put(id, topicNames.get(id)));
    return CompletableFuture.completedStage(new TopicNameMapping(known));
  }

  @Override
  public RequestFilterResultBuilder requestFilterResultBuilder() {
    // Starts with no response; shortCircuitResponse returns a new builder that carries one.
    return new Builder(null);
  }

  /**
   * Each stage returns a new record, so build without a prior shortCircuitResponse yields a Result
   * with a null message.
   */
  private record Builder(ApiMessage response) implements RequestFilterResultBuilder {
    @Override
    public CloseOrTerminalStage<RequestFilterResult> shortCircuitResponse(ApiMessage response) {
      return new Builder(response);
    }

    @Override
    public TerminalStage<RequestFilterResult> drop() {
      // A drop yields a Result with no message and only dropped set.
      return terminal(new Result(null, false, false, true));
    }

    @Override
    public TerminalStage<RequestFilterResult> withCloseConnection() {
      // Keeps any short-circuit response and sets closeConnection.
      return terminal(new Result(response, false, true, false));
    }

    @Override public RequestFilterResult build() { return new Result(response, false, false, false); }

    @Override public CompletionStage<RequestFilterResult> completed() { return CompletableFuture.completedStage(build()); }

    /**
     * Final stage for drop and close that returns the same Result every time.
     */
    private static TerminalStage<RequestFilterResult> terminal(Result result) {
      return new TerminalStage<>() {
        @Override public RequestFilterResult build() { return result; }

        @Override public CompletionStage<RequestFilterResult> completed() { return CompletableFuture.completedStage(result); }
      };
    }
  }
}
