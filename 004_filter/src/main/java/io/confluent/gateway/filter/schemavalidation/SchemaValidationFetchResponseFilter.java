/*
 * Intercepts Fetch responses and, when any SCHEMA_RULES validation is configured, runs the shared
 * RecordTransformer over every partition on the factory's executor before forwarding the response.
 * Topic names are first resolved from topic ids through the filter context, then each partition is
 * passed to the transformer in turn. A failing partition is classified, measured and logged, and
 * is either left as it is or emptied and given an error code. Partitions are handled
 * independently, so one rejected partition doesn't stop the rest, and the same response object is
 * forwarded once the loop finishes.
 */
package io.confluent.gateway.filter.schemavalidation;

import io.confluent.gateway.common.schemavalidation.ValidationLevel;
import io.confluent.gateway.filter.schemavalidation.config.SchemaValidationFilterConfig;
import io.confluent.gateway.filter.schemavalidation.metrics.SchemaValidationMeter;
import io.confluent.gateway.filter.schemavalidation.transformer.RecordTransformer;
import io.kroxylicious.kafka.common.Uuid;
import io.kroxylicious.kafka.common.message.FetchResponseData;
import io.kroxylicious.kafka.common.message.ResponseHeaderData;
import io.kroxylicious.kafka.common.record.internal.MemoryRecords;
import io.kroxylicious.proxy.filter.FetchResponseFilter;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.ResponseFilterResult;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

/** Handles schema-related aspects of Fetch responses. */
class SchemaValidationFetchResponseFilter implements FetchResponseFilter {

  private final RecordTransformer transformer;
  private final ExecutorService executor;
  private final GovernanceFailureClassifier classifier;
  private final DataGovernanceLogger log;
  private final SchemaValidationMeter meter;
  /**
   * Computed once from the config so that responses that can never need transformation skip topic
   * lookup and executor work entirely.
   */
  private final boolean fetchRequiresTransformation;

  SchemaValidationFetchResponseFilter(
      SchemaValidationFilterConfig config,
      RecordTransformer transformer,
      ExecutorService executor,
      GovernanceFailureClassifier classifier,
      DataGovernanceLogger log,
      SchemaValidationMeter meter) {
    this.transformer = transformer;
    this.executor = executor;
    this.classifier = classifier;
    this.log = log;
    this.meter = meter;
    this.fetchRequiresTransformation = couldRequireFetchTransformation(config);
  }

  /**
   * Fetch responses are only transformed when SCHEMA_RULES validation is configured for keys or
   * values, either globally or for at least one topic.
   */
  private static boolean couldRequireFetchTransformation(SchemaValidationFilterConfig config) {
    // Example: both global levels at NONE and one topic at SCHEMA_RULES returns true, so responses
    // for every topic then pass through the transformer.
    if (config.keyValidationLevel() == ValidationLevel.SCHEMA_RULES
        || config.valueValidationLevel() == ValidationLevel.SCHEMA_RULES) {
      return true;
    }

    // A null topic list means there are no overrides to inspect.
    if (config.topics() == null) {
      return false;
    }

    return config.topics().stream()
        .anyMatch(topic -> topic.keyValidationLevel() == ValidationLevel.SCHEMA_RULES
            || topic.valueValidationLevel() == ValidationLevel.SCHEMA_RULES);
  }

  @Override
  public CompletionStage<ResponseFilterResult> onFetchResponse(
      short apiVersion,
      ResponseHeaderData header,
      FetchResponseData response,
      FilterContext context) {

    // Forwarded unchanged, without topic name lookup or a hop to the executor.
    if (!fetchRequiresTransformation) {
      return context.forwardResponse(header, response);
    }

    List<FetchResponseData.FetchableTopicResponse> responses = response.responses();
    if (responses.isEmpty()) {
      return context.forwardResponse(header, response);
    }

    // Resolve topic names and transform record batches off the filter thread.
    List<Uuid> topicIds = responses.stream()
        .map(FetchResponseData.FetchableTopicResponse::topicId)
        .collect(Collectors.toList());

    // Names are resolved before the work moves to the executor, and forwardResponse runs only
    // after runAsync completes, so the response is sent after every partition has been handled.
    return context.topicNames(topicIds)
        .thenCompose(topicNames -> CompletableFuture.runAsync(() -> {
          Map<Uuid, String> nameMap = topicNames.topicNames();
          // Topics and their partitions are processed one after another on a single executor
          // thread.
          for (FetchResponseData.FetchableTopicResponse responseData : responses) {
            // Fetch below v13 carries the name. From v13 it comes from the id; it is null if the id
            // was not resolved, and it is passed on as is to the transformer and classifier.
            String topicName = responseData.topic();
            if (topicName == null || topicName.isEmpty()) {
              topicName = nameMap.get(responseData.topicId());
            }
            transformPartitions(topicName, responseData, context);
          }
        }, executor))
        .thenCompose(v -> context.forwardResponse(header, response));
  }

  private void transformPartitions(
      String topicName,
      FetchResponseData.FetchableTopicResponse responseData,
      FilterContext context) {
    for (FetchResponseData.PartitionData partitionData : responseData.partitions()) {
      transformPartition(topicName, partitionData, context);
    }
  }

  private void transformPartition(
      String topicName,
      FetchResponseData.PartitionData partitionData,
      FilterContext context) {
    long startNanos = System.nanoTime();
    final boolean transformed;
    try {
      // Returns whether the partition was transformed; false is counted as a skip rather than a
      // success.
      transformed = transformer.transform(topicName, partitionData, context);
    } catch (Exception e) {
      Duration duration = elapsedSince(startNanos);
      // A null topic name finds no override in the classifier and so uses the global action.
      GovernanceFailure failure = classifier.classify(topicName, e);
      // A forwarded failure leaves the partition's records and error code as they were; the
      // failure is only measured and logged.
      if (failure.outcome().isForward()) {
        meter.recordFailureLatency(topicName, "forwarded", failure.origin().name(), duration);
        log.forward(topicName, partitionData.partitionIndex(), failure, e);
      } else {
        // Rejected partitions carry the mapped error code and no records.
        short errorCode = GovernanceErrorCodeMapper.forFetch(failure.outcome());
        // The partition keeps its place in the response but carries the mapped error code and an
        // empty record set instead of its records.
        partitionData.setErrorCode(errorCode);
        partitionData.setRecords(MemoryRecords.EMPTY);
        meter.recordFailureLatency(topicName, "rejected", failure.origin().name(), duration);
        log.reject(topicName, partitionData.partitionIndex(), failure, errorCode, e);
      }
      // Returning here means each partition records exactly one meter event: failure latency,
      // success latency or a skip.
      return;
    }
    if (transformed) {
      meter.recordSuccessLatency(topicName, elapsedSince(startNanos));
    } else {
      meter.recordSkippedCount(topicName);
    }
  }

  /**
   * System.nanoTime is monotonic, so the duration is unaffected by wall-clock changes.
   */
  private static Duration elapsedSince(long startNanos) {
    return Duration.ofNanos(System.nanoTime() - startNanos);
  }
}
