/*
 * Turns an exception thrown while transforming a partition's records into a GovernanceFailure:
 * infrastructure, rule, KMS, record-level or internal. The constructor captures the global and
 * per-topic failure actions from the config once. classify then tests the cause chain category by
 * category, and the first match wins, so an infrastructure cause anywhere in the chain outranks a
 * rule or serialization cause wrapping it. Only record-level failures consult the topic's action
 * to choose between forwarding and rejecting; the other categories produce failures that don't
 * depend on the topic.
 */
package io.confluent.gateway.filter.schemavalidation;

import io.confluent.gateway.common.schemavalidation.ActionOnFailure;
import io.confluent.gateway.filter.schemavalidation.config.SchemaValidationFilterConfig;
import io.confluent.gateway.filter.schemavalidation.config.TopicConfig;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.encryption.tink.KmsAccessDeniedException;
import io.confluent.kafka.schemaregistry.rules.RuleException;
import io.confluent.kafka.schemaregistry.utils.ExceptionUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;

/**
 * Maps failures thrown during record transformation to a {@link GovernanceFailure}.
 *
 * <pre>
 *   Checked in this order:
 *     * network / IO errors, or Schema Registry retriable / 401 / 403 errors   [infrastructure]
 *     * rule execution failed (KMS access denied reported separately)         [rule / kms]
 *     * Schema Registry 404 / 422, or serialization failed                    [honors topic action]
 *     * anything else                                                         [internal]
 *   </pre>
 **/
class GovernanceFailureClassifier {

  private static final int HTTP_NOT_FOUND = 404;
  private static final int HTTP_UNPROCESSABLE_ENTITY = 422;
  /**
   * Prefix of the JDK's internal HTTP client classes; a plain IOException whose top stack frame
   * lies here counts as a transport failure.
   */
  private static final String JDK_HTTP_PACKAGE = "sun.net.www.";
  /**
   * Matched against stack frame class names to confirm that the IOException arose inside a Schema
   * Registry REST call.
   */
  private static final String REST_SERVICE_CLASS = RestService.class.getName();

  private final ActionOnFailure defaultAction;
  private final Map<String, ActionOnFailure> topicActions;

  GovernanceFailureClassifier(SchemaValidationFilterConfig config) {
    // A missing global action falls back to REJECT, so record-level failures are rejected unless
    // the config or a topic override says otherwise.
    this.defaultAction = config.actionOnFailure() != null
        ? config.actionOnFailure() : ActionOnFailure.REJECT;
    this.topicActions = buildTopicActions(config);
  }

  private static Map<String, ActionOnFailure> buildTopicActions(
      SchemaValidationFilterConfig config) {
    // With no topic list the map stays empty and every lookup in actionFor falls through to the
    // default action.
    if (config.topics() == null) {
      return new HashMap<>();
    }
    Map<String, ActionOnFailure> map = new HashMap<>();
    for (TopicConfig topic : config.topics()) {
      if (topic.actionOnFailure() != null) {
        // putIfAbsent keeps the first action when a topic name repeats; topics without their own
        // action are left out so they use the default.
        map.putIfAbsent(topic.name(), topic.actionOnFailure());
      }
    }
    return map;
  }

  GovernanceFailure classify(String topic, Throwable cause) {
    // Checked first, so a rule or serialization error that wraps a network failure is still
    // reported as a network failure.
    GovernanceFailure infrastructureFailure = detectInfrastructureFailure(cause);
    if (infrastructureFailure != null) {
      return infrastructureFailure;
    }
    if (hasCause(cause, RuleException.class)) {
      // KMS access denied is reported only when a RuleException is also somewhere in the chain; on
      // its own it falls to the later checks.
      return hasCause(cause, KmsAccessDeniedException.class)
          ? GovernanceFailure.kms()
          : GovernanceFailure.rule();
    }
    if (isRecordLevelFailure(cause)) {
      // Only LOG_AND_FORWARD forwards; every other action rejects. Example: topic orders with no
      // override and no global action gets REJECT, giving REJECT_WITH_CLIENT_NON_RETRIABLE_ERROR.
      FailureOutcome outcome = actionFor(topic) == ActionOnFailure.LOG_AND_FORWARD
          ? FailureOutcome.FORWARD
          : FailureOutcome.REJECT_WITH_CLIENT_NON_RETRIABLE_ERROR;
      return GovernanceFailure.schemaValidationFailure(outcome);
    }
    return GovernanceFailure.internal();
  }

  private ActionOnFailure actionFor(String topic) {
    return topicActions.getOrDefault(topic, defaultAction);
  }

  private static GovernanceFailure detectInfrastructureFailure(Throwable cause) {
    boolean network = false;
    Integer srStatus = null;
    // The whole chain is scanned: a network cause beats any Schema Registry status, and when
    // several RestClientExceptions qualify the deepest one's status is kept.
    for (Throwable t = cause; t != null; t = t.getCause()) {
      if (ExceptionUtils.isNetworkConnectionException(t) || isJdkHttpTransportFailure(t)) {
        network = true;
      } else if (t instanceof RestClientException rce && isSchemaRegistryInfraFailure(rce)) {
        srStatus = rce.getStatus();
      }
    }
    if (network) {
      return GovernanceFailure.network();
    }
    return srStatus != null ? GovernanceFailure.schemaRegistry(srStatus) : null;
  }

  private static boolean isJdkHttpTransportFailure(Throwable t) {
    // Exact class match, so subclasses of IOException are not treated as JDK transport failures
    // here.
    if (t.getClass() != IOException.class) {
      return false;
    }
    StackTraceElement[] stack = t.getStackTrace();
    // Both conditions must hold: the top frame is in the JDK HTTP package, and some frame belongs
    // to RestService.
    if (stack.length == 0 || !stack[0].getClassName().startsWith(JDK_HTTP_PACKAGE)) {
      return false;
    }
    for (StackTraceElement frame : stack) {
      if (frame.getClassName().equals(REST_SERVICE_CLASS)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isSchemaRegistryInfraFailure(RestClientException rce) {
    // 401 and 403 join retriable errors as infrastructure, so authentication problems never reach
    // the record-level branch.
    return RestService.isRestClientExceptionRetriable(rce)
        || rce.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED
        || rce.getStatus() == HttpURLConnection.HTTP_FORBIDDEN;
  }

  private static boolean isRecordLevelFailure(Throwable cause) {
    // Only the outermost RestClientException decides; a status other than 404 or 422 returns false
    // even when a SerializationException is also in the chain.
    RestClientException rce = findCause(cause, RestClientException.class);
    if (rce != null) {
      return isKnownRecordLevelStatus(rce.getStatus());
    }
    return hasCause(cause, SerializationException.class);
  }

  private static boolean isKnownRecordLevelStatus(int status) {
    return status == HTTP_NOT_FOUND || status == HTTP_UNPROCESSABLE_ENTITY;
  }

  /**
   * Returns the outermost match in the cause chain, or null when none is found.
   */
  private static <T extends Throwable> T findCause(Throwable cause, Class<T> type) {
    for (Throwable t = cause; t != null; t = t.getCause()) {
      if (type.isInstance(t)) {
        return type.cast(t);
      }
    }
    return null;
  }

  private static boolean hasCause(Throwable cause, Class<? extends Throwable> type) {
    return findCause(cause, type) != null;
  }
}
