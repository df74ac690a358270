/*
 * Intercepts Produce requests, resolves names for topics sent only by id, then runs the shared
 * RecordTransformer over every partition on the factory's executor before forwarding the request.
 * Unlike the Fetch path, one rejected partition rejects the whole request: transformPartition
 * throws GovernanceException, which ends the loop and reaches exceptionallyCompose, where it
 * becomes a failure response carrying the mapped error code. Failures classified as forward are
 * only measured and logged. Any other exception along the chain becomes UNKNOWN_SERVER_ERROR.
 */
package io.confluent.gateway.filter.schemavalidation;

import io.confluent.gateway.filter.schemavalidation.metrics.SchemaValidationMeter;
import io.confluent.gateway.filter.schemavalidation.transformer.RecordTransformer;
import io.confluent.gateway.filter.utils.ResponseUtils;
import io.kroxylicious.kafka.common.Uuid;
import io.kroxylicious.kafka.common.message.ProduceRequestData;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.ProduceRequestFilter;
import io.kroxylicious.proxy.filter.RequestFilterResult;
import io.kroxylicious.proxy.filter.metadata.TopicNameMapping;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

/** Handles schema-related aspects of Produce requests. */
class SchemaValidationProduceRequestFilter implements ProduceRequestFilter {

  private final RecordTransformer transformer;
  private final ExecutorService executor;
  private final GovernanceFailureClassifier classifier;
  private final DataGovernanceLogger log;
  private final SchemaValidationMeter meter;

  SchemaValidationProduceRequestFilter(
      RecordTransformer transformer, ExecutorService executor,
      GovernanceFailureClassifier classifier, DataGovernanceLogger log,
      SchemaValidationMeter meter) {
    this.transformer = transformer;
    this.executor = executor;
    this.classifier = classifier;
    this.log = log;
    this.meter = meter;
  }

  @Override
  public CompletionStage<RequestFilterResult> onProduceRequest(
      short apiVersion,
      RequestHeaderData header,
      ProduceRequestData request,
      FilterContext context) {

    // Read before the async work so that rejection and unexpected-error logs can attach the client
    // id.
    String clientId = header.clientId();

    // Resolve names for topics addressed only by topic id, then transform off the filter thread.
    return resolveTopicNames(request, context)
        .thenComposeAsync(nameMap -> {
          applyTransformation(request, nameMap, context, clientId);
          return context.forwardRequest(header, request);
        }, executor)
        .exceptionallyCompose(throwable -> {
          // Unwrap CompletionException so the cause is classified correctly.
          Throwable cause = (throwable instanceof CompletionException)
              ? throwable.getCause() : throwable;
          // A GovernanceException comes only from the reject branch of transformPartition; any
          // other failure, such as in topic name lookup or forwarding, falls to the generic error
          // below.
          if (cause instanceof GovernanceException) {
            return rejectResponse((GovernanceException) cause, request, context, clientId);
          }
          // Unexpected failures are reported to the client as UNKNOWN_SERVER_ERROR with the
          // cause's message.
          short errorCode = Errors.UNKNOWN_SERVER_ERROR.code();
          log.unexpected(clientId, errorCode, cause);
          return ResponseUtils.createFailureResponse(request, context, errorCode,
              cause.getMessage(), false);
        });
  }

  private CompletionStage<Map<Uuid, String>> resolveTopicNames(
      ProduceRequestData request,
      FilterContext context) {
    // Lookup is needed only when a topic has no name but does carry a non-zero id; otherwise an
    // empty map is returned without calling the context.
    boolean needsResolution = request.topicData().stream()
        .anyMatch(topic -> (topic.name() == null || topic.name().isEmpty())
            && topic.topicId() != null && !Uuid.ZERO_UUID.equals(topic.topicId()));
    if (!needsResolution) {
      return CompletableFuture.completedFuture(Map.of());
    }
    // Once any topic needs resolution, every non-zero id is looked up, including those of topics
    // that already have names.
    List<Uuid> topicIds = request.topicData().stream()
        .filter(topic -> topic.topicId() != null && !Uuid.ZERO_UUID.equals(topic.topicId()))
        .map(ProduceRequestData.TopicProduceData::topicId)
        .collect(Collectors.toList());
    return context.topicNames(topicIds).thenApply(TopicNameMapping::topicNames);
  }

  private void applyTransformation(
      ProduceRequestData request,
      Map<Uuid, String> topicNameMap,
      FilterContext context,
      String clientId) {
    request.topicData().forEach(topicData -> {
      String topicName = topicData.name();
      // A non-empty name wins over the id; an id missing from the map leaves topicName null, and
      // that null is passed on.
      if ((topicName == null || topicName.isEmpty()) && topicData.topicId() != null) {
        topicName = topicNameMap.get(topicData.topicId());
      }
      for (ProduceRequestData.PartitionProduceData partitionData
          : topicData.partitionData()) {
        // The first rejected partition throws out of forEach, so later partitions and topics are
        // not transformed.
        transformPartition(topicName, partitionData, context, clientId);
      }
    });
  }

  private void transformPartition(
      String topicName,
      ProduceRequestData.PartitionProduceData partitionData,
      FilterContext context,
      String clientId) {
    long startNanos = System.nanoTime();
    final boolean transformed;
    try {
      transformed = transformer.transform(topicName, partitionData, context);
    } catch (RuntimeException e) {
      Duration duration = elapsedSince(startNanos);
      GovernanceFailure failure = classifier.classify(topicName, e);
      if (failure.outcome().isForward()) {
        meter.recordFailureLatency(topicName, "forwarded", failure.origin().name(), duration);
        log.forwardWithClientId(topicName, partitionData.index(), clientId, failure, e);
        return;
      }
      meter.recordFailureLatency(topicName, "rejected", failure.origin().name(), duration);
      // Carries the failure, topic, partition index and original cause to rejectResponse after the
      // handler unwraps any CompletionException.
      throw new GovernanceException(failure, topicName, partitionData.index(), e);
    }
    if (transformed) {
      meter.recordSuccessLatency(topicName, elapsedSince(startNanos));
    } else {
      meter.recordSkippedCount(topicName);
    }
  }

  private static Duration elapsedSince(long startNanos) {
    return Duration.ofNanos(System.nanoTime() - startNanos);
  }

  private CompletionStage<RequestFilterResult> rejectResponse(
      GovernanceException reject, ProduceRequestData request,
      FilterContext context, String clientId) {
    GovernanceFailure failure = reject.failure();
    // The error code depends only on the failure's outcome.
    short errorCode = GovernanceErrorCodeMapper.forProduce(failure.outcome());
    Throwable cause = reject.getCause();
    log.rejectWithClientId(
        reject.topic(), reject.partition(), clientId, failure, errorCode, cause);
    return ResponseUtils.createFailureResponse(
        request, context, errorCode, clientMessage(failure, cause), false);
  }

  private static String clientMessage(GovernanceFailure failure, Throwable cause) {
    // A cause without a message leaves just the origin part; otherwise the message follows after a
    // separator, so the client sees where the failure came from.
    String reason = cause.getMessage() == null ? "" : " | " + cause.getMessage();
    return "confluent-gateway governance: origin=" + failure.originText() + reason;
  }
}
