/*
 * Builds minimal Kafka protocol error responses for a fixed set of API keys. getAllErrorResponses
 * maps each key to a builder lambda, and each lambda hands the error code and optional message to
 * a matching static factory. Each factory creates a new response of that API's message type, sets
 * its top-level errorCode, and returns it in a present Optional. A non-null message is either
 * copied into the response's errorMessage field or, for types where it is not stored, written to
 * the info log through one shared format string. The only shared state is the logger and that
 * constant; the factories keep nothing between calls.
 */
package io.confluent.gateway.filter.authswap.response;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import io.kroxylicious.kafka.common.message.AddOffsetsToTxnResponseData;
import io.kroxylicious.kafka.common.message.AddPartitionsToTxnResponseData;
import io.kroxylicious.kafka.common.message.AddRaftVoterResponseData;
import io.kroxylicious.kafka.common.message.AllocateProducerIdsResponseData;
import io.kroxylicious.kafka.common.message.AlterPartitionReassignmentsResponseData;
import io.kroxylicious.kafka.common.message.AlterPartitionResponseData;
import io.kroxylicious.kafka.common.message.AlterShareGroupOffsetsResponseData;
import io.kroxylicious.kafka.common.message.ApiVersionsResponseData;
import io.kroxylicious.kafka.common.message.AssignReplicasToDirsResponseData;
import io.kroxylicious.kafka.common.message.BeginQuorumEpochResponseData;
import io.kroxylicious.kafka.common.message.BrokerHeartbeatResponseData;
import io.kroxylicious.kafka.common.message.BrokerRegistrationResponseData;
import io.kroxylicious.kafka.common.message.ConsumerGroupHeartbeatResponseData;
import io.kroxylicious.kafka.common.message.ControllerRegistrationResponseData;
import io.kroxylicious.kafka.common.message.CreateDelegationTokenResponseData;
import io.kroxylicious.kafka.common.message.DeleteShareGroupOffsetsResponseData;
import io.kroxylicious.kafka.common.message.DescribeAclsResponseData;
import io.kroxylicious.kafka.common.message.DescribeClientQuotasResponseData;
import io.kroxylicious.kafka.common.message.DescribeClusterResponseData;
import io.kroxylicious.kafka.common.message.DescribeDelegationTokenResponseData;
import io.kroxylicious.kafka.common.message.DescribeLogDirsResponseData;
import io.kroxylicious.kafka.common.message.DescribeQuorumResponseData;
import io.kroxylicious.kafka.common.message.DescribeUserScramCredentialsResponseData;
import io.kroxylicious.kafka.common.message.ElectLeadersResponseData;
import io.kroxylicious.kafka.common.message.EndQuorumEpochResponseData;
import io.kroxylicious.kafka.common.message.EndTxnResponseData;
import io.kroxylicious.kafka.common.message.EnvelopeResponseData;
import io.kroxylicious.kafka.common.message.ExpireDelegationTokenResponseData;
import io.kroxylicious.kafka.common.message.FetchResponseData;
import io.kroxylicious.kafka.common.message.FetchSnapshotResponseData;
import io.kroxylicious.kafka.common.message.FindCoordinatorResponseData;
import io.kroxylicious.kafka.common.message.GetTelemetrySubscriptionsResponseData;
import io.kroxylicious.kafka.common.message.HeartbeatResponseData;
import io.kroxylicious.kafka.common.message.InitProducerIdResponseData;
import io.kroxylicious.kafka.common.message.JoinGroupResponseData;
import io.kroxylicious.kafka.common.message.LeaveGroupResponseData;
import io.kroxylicious.kafka.common.message.ListConfigResourcesResponseData;
import io.kroxylicious.kafka.common.message.ListGroupsResponseData;
import io.kroxylicious.kafka.common.message.ListPartitionReassignmentsResponseData;
import io.kroxylicious.kafka.common.message.ListTransactionsResponseData;
import io.kroxylicious.kafka.common.message.MetadataResponseData;
import io.kroxylicious.kafka.common.message.OffsetDeleteResponseData;
import io.kroxylicious.kafka.common.message.OffsetFetchResponseData;
import io.kroxylicious.kafka.common.message.PushTelemetryResponseData;
import io.kroxylicious.kafka.common.message.RemoveRaftVoterResponseData;
import io.kroxylicious.kafka.common.message.RenewDelegationTokenResponseData;
import io.kroxylicious.kafka.common.message.SaslAuthenticateResponseData;
import io.kroxylicious.kafka.common.message.SaslHandshakeResponseData;
import io.kroxylicious.kafka.common.message.ShareAcknowledgeResponseData;
import io.kroxylicious.kafka.common.message.ShareFetchResponseData;
import io.kroxylicious.kafka.common.message.ShareGroupHeartbeatResponseData;
import io.kroxylicious.kafka.common.message.StreamsGroupHeartbeatResponseData;
import io.kroxylicious.kafka.common.message.SyncGroupResponseData;
import io.kroxylicious.kafka.common.message.UnregisterBrokerResponseData;
import io.kroxylicious.kafka.common.message.UpdateFeaturesResponseData;
import io.kroxylicious.kafka.common.message.UpdateRaftVoterResponseData;
import io.kroxylicious.kafka.common.message.VoteResponseData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for creating simple (non-batched) error responses based on an API key and error code.
 *
 * <p>Each API covered here has a static "create*ErrorResponse" method defined within this class.
 */
public class SimpleApiErrorCreators {
  /**
   * Shared by every factory that does not put the message into its response; those factories write
   * it at info level so the text is not silently dropped.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SimpleApiErrorCreators.class);

  /**
   * SLF4J fills the two placeholders in order: first the ApiKeys constant passed by the factory,
   * then the caller's message. For example, createVoteErrorResponse(code, "not leader") fills the
   * first slot with ApiKeys.VOTE and the second with "not leader".
   */
  private static final String SET_MESSAGE_NOT_FOUND_ERROR =
      "{} response does not support setting error messages but received: {}";

  /**
   * Each call allocates a new HashMap and new lambdas, so a caller may change its copy without
   * affecting other callers. Looking up an ApiKeys constant that is never put here gives null from
   * HashMap.get, so callers need their own fallback for keys outside this set.
   */
  public static Map<ApiKeys, ErrorResponseBuilder> getAllErrorResponses() {
    // HashMap keeps no useful iteration order; the map is meant for lookup by key only.
    Map<ApiKeys, ErrorResponseBuilder> errorCreators = new HashMap<>();

    // Every lambda has the same four-argument shape. Only errorCode and errorMessage reach the
    // factory; the apiKey and request arguments are not read, so the response does not depend on
    // the original request.
    errorCreators.put(ApiKeys.FETCH,
        (apiKey, request, errorCode, errorMessage) ->           createFetchErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.METADATA,
        (apiKey, request, errorCode, errorMessage) ->           createMetadataErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.OFFSET_FETCH,
        (apiKey, request, errorCode, errorMessage) ->           createOffsetFetchErrorResponse(
            errorCode, errorMessage));
    // FIND_COORDINATOR is one of the keys whose factory stores the message inside the response
    // instead of logging it.
    errorCreators.put(ApiKeys.FIND_COORDINATOR,
        (apiKey, request, errorCode, errorMessage) ->           createFindCoordinatorErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.JOIN_GROUP,
        (apiKey, request, errorCode, errorMessage) ->           createJoinGroupErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.HEARTBEAT,
        (apiKey, request, errorCode, errorMessage) ->           createHeartbeatErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.LEAVE_GROUP,
        (apiKey, request, errorCode, errorMessage) ->           createLeaveGroupErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.SYNC_GROUP,
        (apiKey, request, errorCode, errorMessage) ->           createSyncGroupErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.LIST_GROUPS,
        (apiKey, request, errorCode, errorMessage) ->           createListGroupsErrorResponse(
            errorCode, errorMessage));
    // The SASL_HANDSHAKE builder logs any message rather than sending it back to the client.
    errorCreators.put(ApiKeys.SASL_HANDSHAKE,
        (apiKey, request, errorCode, errorMessage) ->           createSaslHandshakeErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.API_VERSIONS,
        (apiKey, request, errorCode, errorMessage) ->           createApiVersionsErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.INIT_PRODUCER_ID,
        (apiKey, request, errorCode, errorMessage) ->           createInitProducerIdErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.ADD_PARTITIONS_TO_TXN,
        (apiKey, request, errorCode, errorMessage) ->           createAddPartitionsToTxnErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.ADD_OFFSETS_TO_TXN,
        (apiKey, request, errorCode, errorMessage) ->           createAddOffsetsToTxnErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.END_TXN,
        (apiKey, request, errorCode, errorMessage) ->           createEndTxnErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.DESCRIBE_ACLS,
        (apiKey, request, errorCode, errorMessage) ->           createDescribeAclsErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.DESCRIBE_LOG_DIRS,
        (apiKey, request, errorCode, errorMessage) ->           createDescribeLogDirsErrorResponse(
            errorCode, errorMessage));
    // SASL_AUTHENTICATE uses a factory that returns the message to the client in the response's
    // errorMessage field.
    errorCreators.put(ApiKeys.SASL_AUTHENTICATE,
        (apiKey, request, errorCode, errorMessage) ->           createSaslAuthenticateErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.CREATE_DELEGATION_TOKEN,
        (apiKey, request, errorCode, errorMessage) ->           createCreateDelegationTokenErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.RENEW_DELEGATION_TOKEN,
        (apiKey, request, errorCode, errorMessage) ->           createRenewDelegationTokenErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.EXPIRE_DELEGATION_TOKEN,
        (apiKey, request, errorCode, errorMessage) ->           createExpireDelegationTokenErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.DESCRIBE_DELEGATION_TOKEN,
        (apiKey, request, errorCode, errorMessage) ->           createDescribeDelegationTokenErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.ELECT_LEADERS,
        (apiKey, request, errorCode, errorMessage) ->           createElectLeadersErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.ALTER_PARTITION_REASSIGNMENTS,
        (apiKey, request, errorCode, errorMessage) ->           createAlterPartitionReassignmentsErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.LIST_PARTITION_REASSIGNMENTS,
        (apiKey, request, errorCode, errorMessage) ->           createListPartitionReassignmentsErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.OFFSET_DELETE,
        (apiKey, request, errorCode, errorMessage) ->           createOffsetDeleteErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.DESCRIBE_CLIENT_QUOTAS,
        (apiKey, request, errorCode, errorMessage) ->           createDescribeClientQuotasErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.DESCRIBE_USER_SCRAM_CREDENTIALS,
        (apiKey, request, errorCode, errorMessage) ->           createDescribeUserScramCredentialsErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.VOTE,
        (apiKey, request, errorCode, errorMessage) ->           createVoteErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.BEGIN_QUORUM_EPOCH,
        (apiKey, request, errorCode, errorMessage) ->           createBeginQuorumEpochErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.END_QUORUM_EPOCH,
        (apiKey, request, errorCode, errorMessage) ->           createEndQuorumEpochErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.DESCRIBE_QUORUM,
        (apiKey, request, errorCode, errorMessage) ->           createDescribeQuorumErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.ALTER_PARTITION,
        (apiKey, request, errorCode, errorMessage) ->           createAlterPartitionErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.UPDATE_FEATURES,
        (apiKey, request, errorCode, errorMessage) ->           createUpdateFeaturesErrorResponse(
            errorCode, errorMessage));
    // The ENVELOPE builder builds an envelope-level response with only the error code set; no
    // inner response is added.
    errorCreators.put(ApiKeys.ENVELOPE,
        (apiKey, request, errorCode, errorMessage) ->           createEnvelopeErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.FETCH_SNAPSHOT,
        (apiKey, request, errorCode, errorMessage) ->           createFetchSnapshotErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.DESCRIBE_CLUSTER,
        (apiKey, request, errorCode, errorMessage) ->           createDescribeClusterErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.BROKER_REGISTRATION,
        (apiKey, request, errorCode, errorMessage) ->           createBrokerRegistrationErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.BROKER_HEARTBEAT,
        (apiKey, request, errorCode, errorMessage) ->           createBrokerHeartbeatErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.UNREGISTER_BROKER,
        (apiKey, request, errorCode, errorMessage) ->           createUnregisterBrokerErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.LIST_TRANSACTIONS,
        (apiKey, request, errorCode, errorMessage) ->           createListTransactionsErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.ALLOCATE_PRODUCER_IDS,
        (apiKey, request, errorCode, errorMessage) ->           createAllocateProducerIdsErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.CONSUMER_GROUP_HEARTBEAT,
        (apiKey, request, errorCode, errorMessage) ->           createConsumerGroupHeartbeatErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.CONTROLLER_REGISTRATION,
        (apiKey, request, errorCode, errorMessage) ->           createControllerRegistrationErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.GET_TELEMETRY_SUBSCRIPTIONS,
        (apiKey, request, errorCode, errorMessage) ->           createGetTelemetrySubscriptionsErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.PUSH_TELEMETRY,
        (apiKey, request, errorCode, errorMessage) ->           createPushTelemetryErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.ASSIGN_REPLICAS_TO_DIRS,
        (apiKey, request, errorCode, errorMessage) ->           createAssignReplicasToDirsErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.LIST_CONFIG_RESOURCES,
        (apiKey, request, errorCode, errorMessage) ->           createListConfigResourcesErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.SHARE_GROUP_HEARTBEAT,
        (apiKey, request, errorCode, errorMessage) ->           createShareGroupHeartbeatErrorResponse(
            errorCode, errorMessage));
    // Same shape as the other entries, only laid out with different spacing.
    errorCreators.put(ApiKeys.SHARE_FETCH,
        (apiKey, request, errorCode, errorMessage) ->    createShareFetchErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.SHARE_ACKNOWLEDGE,
        (apiKey, request, errorCode, errorMessage) ->           createShareAcknowledgeErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.ADD_RAFT_VOTER,
        (apiKey, request, errorCode, errorMessage) ->           createAddRaftVoterErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.REMOVE_RAFT_VOTER,
        (apiKey, request, errorCode, errorMessage) ->           createRemoveRaftVoterErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.UPDATE_RAFT_VOTER,
        (apiKey, request, errorCode, errorMessage) ->           createUpdateRaftVoterErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.STREAMS_GROUP_HEARTBEAT,
        (apiKey, request, errorCode, errorMessage) ->           createStreamsGroupHeartbeatErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.ALTER_SHARE_GROUP_OFFSETS,
        (apiKey, request, errorCode, errorMessage) ->           createAlterShareGroupOffsetsErrorResponse(
            errorCode, errorMessage));
    errorCreators.put(ApiKeys.DELETE_SHARE_GROUP_OFFSETS,
        (apiKey, request, errorCode, errorMessage) ->           createDeleteShareGroupOffsetsErrorResponse(
            errorCode, errorMessage));

    // Every key is put exactly once above, so no later put replaces an earlier builder.
    return errorCreators;
  }

  /**
   * Produces a FetchResponseData that carries only the top-level error code. For example,
   * errorCode 3 with a null message gives a response whose errorCode is 3 and logs nothing.
   */
  public static Optional<ApiMessage> createFetchErrorResponse(short errorCode, String errorMessage) {
    // The setter's result is kept as the response, so creating the object and setting the code
    // happen in one expression; other fields are left as the new object holds them.
    FetchResponseData response = new FetchResponseData().setErrorCode(errorCode);
    // Only null skips the branch; an empty string is still non-null and produces a log line with
    // an empty second placeholder.
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.FETCH, errorMessage);
    }
    // Optional.of on an object just created is never empty, so callers can always unwrap the
    // result.
    return Optional.of(response);
  }

  /**
   * Builds a MetadataResponseData with just the error code; no broker or topic entries are added.
   */
  public static Optional<ApiMessage> createMetadataErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    MetadataResponseData response = new MetadataResponseData().setErrorCode(errorCode);
    // With a message such as "denied", the response is unchanged and the text appears only in the
    // log, tagged with METADATA.
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.METADATA, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Sets only the top-level error code of OffsetFetchResponseData; no group or partition entries
   * are added.
   */
  public static Optional<ApiMessage> createOffsetFetchErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    OffsetFetchResponseData response = new OffsetFetchResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.OFFSET_FETCH, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * One of the factories that returns the message to the client: errorCode 15 with "coordinator
   * unavailable" gives a response carrying both values.
   */
  public static Optional<ApiMessage> createFindCoordinatorErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    // The code is written first; the message is set afterward only when present, so a null message
    // never overwrites the field.
    FindCoordinatorResponseData response = new FindCoordinatorResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      // The message is stored as given, with no trimming or length check.
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Builds a JoinGroupResponseData with only errorCode set; member and leader fields are left as
   * the new object holds them.
   */
  public static Optional<ApiMessage> createJoinGroupErrorResponse(short errorCode, String errorMessage) {
    JoinGroupResponseData response = new JoinGroupResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.JOIN_GROUP, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * A heartbeat error response consists of the error code alone.
   */
  public static Optional<ApiMessage> createHeartbeatErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    HeartbeatResponseData response = new HeartbeatResponseData().setErrorCode(errorCode);
    // The log call runs only for a non-null message, so a null message leaves the log untouched.
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.HEARTBEAT, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Sets only the top-level errorCode of LeaveGroupResponseData; no per-member results are added.
   */
  public static Optional<ApiMessage> createLeaveGroupErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    LeaveGroupResponseData response = new LeaveGroupResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.LEAVE_GROUP, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * SyncGroupResponseData is returned with the error code set and no assignment bytes added.
   */
  public static Optional<ApiMessage> createSyncGroupErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    SyncGroupResponseData response = new SyncGroupResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.SYNC_GROUP, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Builds a ListGroupsResponseData carrying only the code; no groups are listed.
   */
  public static Optional<ApiMessage> createListGroupsErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    ListGroupsResponseData response = new ListGroupsResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.LIST_GROUPS, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Handshake errors carry only the code back to the client; any text goes to the log instead.
   */
  public static Optional<ApiMessage> createSaslHandshakeErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    SaslHandshakeResponseData response = new SaslHandshakeResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // The message is only logged here, never placed in the response, so the client sees the code
      // without the text.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.SASL_HANDSHAKE, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Returns an ApiVersionsResponseData with only errorCode set; no API version ranges are added.
   */
  public static Optional<ApiMessage> createApiVersionsErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    ApiVersionsResponseData response = new ApiVersionsResponseData().setErrorCode(errorCode);
    // For example, errorCode 35 with a message logs that message under API_VERSIONS and sends the
    // bare code.
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.API_VERSIONS, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Builds an InitProducerIdResponseData whose only explicitly set field is errorCode.
   */
  public static Optional<ApiMessage> createInitProducerIdErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    InitProducerIdResponseData response = new InitProducerIdResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.INIT_PRODUCER_ID, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Only the top-level errorCode of AddPartitionsToTxnResponseData is set; no per-transaction or
   * per-partition results are added.
   */
  public static Optional<ApiMessage> createAddPartitionsToTxnErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    AddPartitionsToTxnResponseData response = new AddPartitionsToTxnResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.ADD_PARTITIONS_TO_TXN, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * AddOffsetsToTxnResponseData is returned with the error code alone.
   */
  public static Optional<ApiMessage> createAddOffsetsToTxnErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    AddOffsetsToTxnResponseData response = new AddOffsetsToTxnResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.ADD_OFFSETS_TO_TXN, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Builds an EndTxnResponseData with the error code set and nothing else changed.
   */
  public static Optional<ApiMessage> createEndTxnErrorResponse(short errorCode, String errorMessage) {
    EndTxnResponseData response = new EndTxnResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.END_TXN, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Returns the message to the client: a non-null message is copied into DescribeAclsResponseData
   * alongside the code, and no ACL entries are added.
   */
  public static Optional<ApiMessage> createDescribeAclsErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    // The code is always set, even when it is zero; this method does not check the value.
    DescribeAclsResponseData response = new DescribeAclsResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Only the top-level errorCode of DescribeLogDirsResponseData is set; no directory results are
   * added.
   */
  public static Optional<ApiMessage> createDescribeLogDirsErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    DescribeLogDirsResponseData response = new DescribeLogDirsResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      // The text is recorded in the log only, since this factory never writes it into the
      // response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.DESCRIBE_LOG_DIRS, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Stores both code and message, so an authentication failure can return its reason to the
   * client; no auth bytes are added.
   */
  public static Optional<ApiMessage> createSaslAuthenticateErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    SaslAuthenticateResponseData response = new SaslAuthenticateResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      // A null message leaves the field untouched, and an empty string is stored as an empty
      // message.
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Creates a CreateDelegationTokenResponseData with only errorCode set; token fields are left as
   * the new object holds them.
   */
  public static Optional<ApiMessage> createCreateDelegationTokenErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    CreateDelegationTokenResponseData response = new CreateDelegationTokenResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      // The message is logged under CREATE_DELEGATION_TOKEN and kept out of the response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.CREATE_DELEGATION_TOKEN, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Renew errors carry only the code; any text goes to the info log.
   */
  public static Optional<ApiMessage> createRenewDelegationTokenErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    RenewDelegationTokenResponseData response = new RenewDelegationTokenResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      // Logged rather than stored, so the client gets no text for this API.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.RENEW_DELEGATION_TOKEN, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Builds an ExpireDelegationTokenResponseData with only errorCode set.
   */
  public static Optional<ApiMessage> createExpireDelegationTokenErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    ExpireDelegationTokenResponseData response = new ExpireDelegationTokenResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      // With "expired" as the message, the log shows EXPIRE_DELEGATION_TOKEN and "expired", and
      // the response holds only the code.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.EXPIRE_DELEGATION_TOKEN, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * DescribeDelegationTokenResponseData is returned with the error code and no token list.
   */
  public static Optional<ApiMessage> createDescribeDelegationTokenErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    DescribeDelegationTokenResponseData response = new DescribeDelegationTokenResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      // The message is only logged for this API, as with the other delegation-token factories
      // above.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.DESCRIBE_DELEGATION_TOKEN, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Only the top-level errorCode of ElectLeadersResponseData is set; no per-partition results are
   * added.
   */
  public static Optional<ApiMessage> createElectLeadersErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    ElectLeadersResponseData response = new ElectLeadersResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // The text goes to the log only; the response carries no message.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.ELECT_LEADERS, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Stores both the code and any message directly in AlterPartitionReassignmentsResponseData; no
   * per-topic results are added.
   */
  public static Optional<ApiMessage> createAlterPartitionReassignmentsErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    AlterPartitionReassignmentsResponseData response = new AlterPartitionReassignmentsResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      // Copies the caller's text so the client receives it with the error code.
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Like the alter variant, this puts both code and message into the response and adds no
   * reassignment list.
   */
  public static Optional<ApiMessage> createListPartitionReassignmentsErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    ListPartitionReassignmentsResponseData response = new ListPartitionReassignmentsResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Builds an OffsetDeleteResponseData with only errorCode set; no topic results are added.
   */
  public static Optional<ApiMessage> createOffsetDeleteErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    OffsetDeleteResponseData response = new OffsetDeleteResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // The message is logged under OFFSET_DELETE and not returned to the client.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.OFFSET_DELETE, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Sends code and message back together; no quota entries are added to the response.
   */
  public static Optional<ApiMessage> createDescribeClientQuotasErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    DescribeClientQuotasResponseData response = new DescribeClientQuotasResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Puts the error code and any message into DescribeUserScramCredentialsResponseData; no per-user
   * results are added.
   */
  public static Optional<ApiMessage> createDescribeUserScramCredentialsErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    DescribeUserScramCredentialsResponseData response = new DescribeUserScramCredentialsResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Builds a VoteResponseData whose only explicitly set field is the error code.
   */
  public static Optional<ApiMessage> createVoteErrorResponse(short errorCode, String errorMessage) {
    VoteResponseData response = new VoteResponseData().setErrorCode(errorCode);
    // For a non-null message the log names VOTE and the response is left unchanged.
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.VOTE, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * BeginQuorumEpochResponseData is returned with the code set and no per-topic data.
   */
  public static Optional<ApiMessage> createBeginQuorumEpochErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    BeginQuorumEpochResponseData response = new BeginQuorumEpochResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.BEGIN_QUORUM_EPOCH, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Only errorCode is set on EndQuorumEpochResponseData; any message is logged.
   */
  public static Optional<ApiMessage> createEndQuorumEpochErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    EndQuorumEpochResponseData response = new EndQuorumEpochResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.END_QUORUM_EPOCH, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Unlike the other quorum factories, this one copies the message into the response.
   */
  public static Optional<ApiMessage> createDescribeQuorumErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    DescribeQuorumResponseData response = new DescribeQuorumResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // Runs only for a non-null message, so a null message leaves the field as the new object
      // holds it.
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Builds an AlterPartitionResponseData with only the top-level error code set.
   */
  public static Optional<ApiMessage> createAlterPartitionErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    AlterPartitionResponseData response = new AlterPartitionResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.ALTER_PARTITION, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Returns code and message together; no per-feature results are added.
   */
  public static Optional<ApiMessage> createUpdateFeaturesErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    UpdateFeaturesResponseData response = new UpdateFeaturesResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Only the envelope's errorCode is set; the message, if any, goes to the log.
   */
  public static Optional<ApiMessage> createEnvelopeErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    EnvelopeResponseData response = new EnvelopeResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.ENVELOPE, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * FetchSnapshotResponseData is returned with the error code and no snapshot data.
   */
  public static Optional<ApiMessage> createFetchSnapshotErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    FetchSnapshotResponseData response = new FetchSnapshotResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.FETCH_SNAPSHOT, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Puts both the code and any message into DescribeClusterResponseData; broker and cluster fields
   * are left as the new object holds them.
   */
  public static Optional<ApiMessage> createDescribeClusterErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    DescribeClusterResponseData response = new DescribeClusterResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Only errorCode is set on BrokerRegistrationResponseData; the message is logged when present.
   */
  public static Optional<ApiMessage> createBrokerRegistrationErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    BrokerRegistrationResponseData response = new BrokerRegistrationResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.BROKER_REGISTRATION, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Builds a BrokerHeartbeatResponseData carrying the error code alone.
   */
  public static Optional<ApiMessage> createBrokerHeartbeatErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    BrokerHeartbeatResponseData response = new BrokerHeartbeatResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.BROKER_HEARTBEAT, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Returns the message to the caller inside UnregisterBrokerResponseData along with the code.
   */
  public static Optional<ApiMessage> createUnregisterBrokerErrorResponse(short errorCode, String errorMessage) {
    UnregisterBrokerResponseData response = new UnregisterBrokerResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * ListTransactionsResponseData is returned with only the error code; no transaction states are
   * listed.
   */
  public static Optional<ApiMessage> createListTransactionsErrorResponse(short errorCode, String errorMessage) {
    ListTransactionsResponseData response = new ListTransactionsResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.LIST_TRANSACTIONS, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Only errorCode is set; the message is logged under ALLOCATE_PRODUCER_IDS when present.
   */
  public static Optional<ApiMessage> createAllocateProducerIdsErrorResponse(short errorCode, String errorMessage) {
    AllocateProducerIdsResponseData response = new AllocateProducerIdsResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.ALLOCATE_PRODUCER_IDS, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Stores both the code and any message in ConsumerGroupHeartbeatResponseData.
   */
  public static Optional<ApiMessage> createConsumerGroupHeartbeatErrorResponse(short errorCode, String errorMessage) {
    ConsumerGroupHeartbeatResponseData response = new ConsumerGroupHeartbeatResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // For example, errorCode 16 with "unknown member" gives a response holding both values, with
      // no log line.
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Copies code and message into ControllerRegistrationResponseData.
   */
  public static Optional<ApiMessage> createControllerRegistrationErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    ControllerRegistrationResponseData response = new ControllerRegistrationResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Only errorCode is set on GetTelemetrySubscriptionsResponseData; no subscription details are
   * added.
   */
  public static Optional<ApiMessage> createGetTelemetrySubscriptionsErrorResponse(
      short errorCode,
      String errorMessage
  ) {
    GetTelemetrySubscriptionsResponseData response = new GetTelemetrySubscriptionsResponseData().setErrorCode(
        errorCode);
    if (errorMessage != null) {
      // The message is written to the log only and never into the response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.GET_TELEMETRY_SUBSCRIPTIONS, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Push telemetry errors carry only the code; any message is logged.
   */
  public static Optional<ApiMessage> createPushTelemetryErrorResponse(short errorCode, String errorMessage) {
    PushTelemetryResponseData response = new PushTelemetryResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.PUSH_TELEMETRY, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Sets only the top-level errorCode of AssignReplicasToDirsResponseData; no per-directory
   * results are added.
   */
  public static Optional<ApiMessage> createAssignReplicasToDirsErrorResponse(short errorCode, String errorMessage) {
    AssignReplicasToDirsResponseData response = new AssignReplicasToDirsResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.ASSIGN_REPLICAS_TO_DIRS, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * ListConfigResourcesResponseData is returned with the error code set and no resources listed.
   */
  public static Optional<ApiMessage> createListConfigResourcesErrorResponse(short errorCode, String errorMessage) {
    ListConfigResourcesResponseData response = new ListConfigResourcesResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.LIST_CONFIG_RESOURCES, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Stores the code and any message in ShareGroupHeartbeatResponseData.
   */
  public static Optional<ApiMessage> createShareGroupHeartbeatErrorResponse(short errorCode, String errorMessage) {
    ShareGroupHeartbeatResponseData response = new ShareGroupHeartbeatResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Puts only the top-level code and message on ShareFetchResponseData; no partition data is
   * added.
   */
  public static Optional<ApiMessage> createShareFetchErrorResponse(short errorCode, String errorMessage) {
    ShareFetchResponseData response = new ShareFetchResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Like the share-fetch factory, this sets the code and copies any non-null message into the
   * response.
   */
  public static Optional<ApiMessage> createShareAcknowledgeErrorResponse(short errorCode, String errorMessage) {
    ShareAcknowledgeResponseData response = new ShareAcknowledgeResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }
  /**
   * Copies code and message into AddRaftVoterResponseData.
   */
  public static Optional<ApiMessage> createAddRaftVoterErrorResponse(short errorCode, String errorMessage) {
    AddRaftVoterResponseData response = new AddRaftVoterResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * RemoveRaftVoterResponseData receives both the code and any message.
   */
  public static Optional<ApiMessage> createRemoveRaftVoterErrorResponse(short errorCode, String errorMessage) {
    RemoveRaftVoterResponseData response = new RemoveRaftVoterResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Unlike the add and remove voter factories, this one only logs the message and sets just the
   * code.
   */
  public static Optional<ApiMessage> createUpdateRaftVoterErrorResponse(short errorCode, String errorMessage) {
    UpdateRaftVoterResponseData response = new UpdateRaftVoterResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      // Logged under UPDATE_RAFT_VOTER; the client sees the code without text.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.UPDATE_RAFT_VOTER, errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Stores the code and any message in StreamsGroupHeartbeatResponseData; no assignment fields are
   * set.
   */
  public static Optional<ApiMessage> createStreamsGroupHeartbeatErrorResponse(short errorCode, String errorMessage) {
    StreamsGroupHeartbeatResponseData response = new StreamsGroupHeartbeatResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Returns code and message together on AlterShareGroupOffsetsResponseData, with no per-topic
   * results.
   */
  public static Optional<ApiMessage> createAlterShareGroupOffsetsErrorResponse(short errorCode, String errorMessage) {
    AlterShareGroupOffsetsResponseData response = new AlterShareGroupOffsetsResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }

  /**
   * Sets the error code and any non-null message on DeleteShareGroupOffsetsResponseData, then
   * wraps it in a present Optional like every other factory here.
   */
  public static Optional<ApiMessage> createDeleteShareGroupOffsetsErrorResponse(short errorCode, String errorMessage) {
    DeleteShareGroupOffsetsResponseData response = new DeleteShareGroupOffsetsResponseData().setErrorCode(errorCode);
    if (errorMessage != null) {
      response.setErrorMessage(errorMessage);
    }
    return Optional.of(response);
  }
}
