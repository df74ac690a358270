/*
 * Builds Kafka error responses: each API key maps to a builder that takes the original request and
 * returns a response of the matching type. In most builders, every topic, partition, group or
 * resource named in the request gets an entry carrying the same error code. A static initializer
 * fills one shared map once, at class load. Hand-written builders are added first; then entries
 * from SimpleApiErrorCreators are added only for keys not already present. The public
 * createErrorResponse overloads turn a key (an ApiKeys constant or a short id) into a builder and
 * call build. A key with no entry gets a fallback that logs a warning and returns an empty
 * Optional.
 */
package io.confluent.gateway.filter.authswap.response;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import io.kroxylicious.kafka.common.message.AddPartitionsToTxnRequestData;
import io.kroxylicious.kafka.common.message.AddPartitionsToTxnResponseData;
import io.kroxylicious.kafka.common.message.AlterClientQuotasRequestData;
import io.kroxylicious.kafka.common.message.AlterClientQuotasResponseData;
import io.kroxylicious.kafka.common.message.AlterConfigsRequestData;
import io.kroxylicious.kafka.common.message.AlterConfigsResponseData;
import io.kroxylicious.kafka.common.message.AlterPartitionReassignmentsRequestData;
import io.kroxylicious.kafka.common.message.AlterPartitionReassignmentsResponseData;
import io.kroxylicious.kafka.common.message.AlterReplicaLogDirsRequestData;
import io.kroxylicious.kafka.common.message.AlterReplicaLogDirsResponseData;
import io.kroxylicious.kafka.common.message.AlterUserScramCredentialsRequestData;
import io.kroxylicious.kafka.common.message.AlterUserScramCredentialsResponseData;
import io.kroxylicious.kafka.common.message.ConsumerGroupDescribeResponseData;
import io.kroxylicious.kafka.common.message.CreateAclsRequestData;
import io.kroxylicious.kafka.common.message.CreateAclsResponseData;
import io.kroxylicious.kafka.common.message.CreatePartitionsRequestData;
import io.kroxylicious.kafka.common.message.CreatePartitionsResponseData;
import io.kroxylicious.kafka.common.message.CreateTopicsRequestData;
import io.kroxylicious.kafka.common.message.CreateTopicsResponseData;
import io.kroxylicious.kafka.common.message.DeleteAclsRequestData;
import io.kroxylicious.kafka.common.message.DeleteAclsResponseData;
import io.kroxylicious.kafka.common.message.DeleteGroupsRequestData;
import io.kroxylicious.kafka.common.message.DeleteGroupsResponseData;
import io.kroxylicious.kafka.common.message.DeleteRecordsRequestData;
import io.kroxylicious.kafka.common.message.DeleteRecordsResponseData;
import io.kroxylicious.kafka.common.message.DeleteShareGroupStateRequestData;
import io.kroxylicious.kafka.common.message.DeleteShareGroupStateResponseData;
import io.kroxylicious.kafka.common.message.DeleteTopicsRequestData;
import io.kroxylicious.kafka.common.message.DeleteTopicsResponseData;
import io.kroxylicious.kafka.common.message.DescribeConfigsRequestData;
import io.kroxylicious.kafka.common.message.DescribeConfigsResponseData;
import io.kroxylicious.kafka.common.message.DescribeGroupsRequestData;
import io.kroxylicious.kafka.common.message.DescribeGroupsResponseData;
import io.kroxylicious.kafka.common.message.DescribeLogDirsResponseData;
import io.kroxylicious.kafka.common.message.DescribeProducersRequestData;
import io.kroxylicious.kafka.common.message.DescribeProducersResponseData;
import io.kroxylicious.kafka.common.message.DescribeTopicPartitionsRequestData;
import io.kroxylicious.kafka.common.message.DescribeTopicPartitionsResponseData;
import io.kroxylicious.kafka.common.message.DescribeTransactionsRequestData;
import io.kroxylicious.kafka.common.message.DescribeTransactionsResponseData;
import io.kroxylicious.kafka.common.message.ElectLeadersRequestData;
import io.kroxylicious.kafka.common.message.ElectLeadersResponseData;
import io.kroxylicious.kafka.common.message.FetchRequestData;
import io.kroxylicious.kafka.common.message.FetchResponseData;
import io.kroxylicious.kafka.common.message.IncrementalAlterConfigsRequestData;
import io.kroxylicious.kafka.common.message.IncrementalAlterConfigsResponseData;
import io.kroxylicious.kafka.common.message.InitializeShareGroupStateRequestData;
import io.kroxylicious.kafka.common.message.InitializeShareGroupStateResponseData;
import io.kroxylicious.kafka.common.message.ListOffsetsRequestData;
import io.kroxylicious.kafka.common.message.ListOffsetsResponseData;
import io.kroxylicious.kafka.common.message.OffsetCommitRequestData;
import io.kroxylicious.kafka.common.message.OffsetCommitResponseData;
import io.kroxylicious.kafka.common.message.OffsetDeleteRequestData;
import io.kroxylicious.kafka.common.message.OffsetDeleteResponseData;
import io.kroxylicious.kafka.common.message.OffsetFetchRequestData;
import io.kroxylicious.kafka.common.message.OffsetFetchResponseData;
import io.kroxylicious.kafka.common.message.OffsetForLeaderEpochRequestData;
import io.kroxylicious.kafka.common.message.OffsetForLeaderEpochResponseData;
import io.kroxylicious.kafka.common.message.ProduceRequestData;
import io.kroxylicious.kafka.common.message.ProduceResponseData;
import io.kroxylicious.kafka.common.message.ReadShareGroupStateRequestData;
import io.kroxylicious.kafka.common.message.ReadShareGroupStateResponseData;
import io.kroxylicious.kafka.common.message.ReadShareGroupStateSummaryRequestData;
import io.kroxylicious.kafka.common.message.ReadShareGroupStateSummaryResponseData;
import io.kroxylicious.kafka.common.message.ShareGroupDescribeRequestData;
import io.kroxylicious.kafka.common.message.ShareGroupDescribeResponseData;
import io.kroxylicious.kafka.common.message.TxnOffsetCommitRequestData;
import io.kroxylicious.kafka.common.message.TxnOffsetCommitResponseData;
import io.kroxylicious.kafka.common.message.UpdateFeaturesRequestData;
import io.kroxylicious.kafka.common.message.UpdateFeaturesResponseData;
import io.kroxylicious.kafka.common.message.WriteShareGroupStateRequestData;
import io.kroxylicious.kafka.common.message.WriteShareGroupStateResponseData;
import io.kroxylicious.kafka.common.message.WriteTxnMarkersRequestData;
import io.kroxylicious.kafka.common.message.WriteTxnMarkersResponseData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of error creators for different Kafka API types.
 * 
 * <p>This class provides a unified way to create error responses for all supported Kafka APIs
 * using a Strategy pattern with lambda functions.
 * 
 * <p>The registry uses a hybrid approach:
 * <ul>
 *   <li>{@link SimpleApiErrorCreators} - Generated class for simple APIs with standard patterns</li>
 *   <li>Manual registry entries - For complex APIs with arrays/nested structures</li>
 * </ul>
 * 
 * <p>Usage:
 * <pre>{@code
 * ErrorResponseBuilder creator = ErrorResponseBuilderRegistry.getResponseBuilder(ApiKeys.PRODUCE);
 * Optional<ApiMessage> errorResponse = creator.build(apiKey, request, errorCode, errorMessage);
 * }</pre>
 */
public class ErrorResponseBuilderRegistry {
    
    /**
     * Static initializers run in textual order, so this logger is assigned before the static block
     * below runs. The block calls initializeErrorResponseBuilders and registerSimpleApis, and both
     * log. If this field were declared after the block, it would still be null while those methods
     * run, and their first log call would throw.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorResponseBuilderRegistry.class);
    
    /**
     * The only table from API key to builder, holding at most one builder per key. It is a plain
     * HashMap, and the shown code writes to it only from the static initializer path. The JVM
     * completes class initialization before any other thread can use the class, so every later
     * call only reads a finished map.
     */
    private static final Map<ApiKeys, ErrorResponseBuilder> RESPONSE_CREATORS;
     
    /**
     * Info-log format for builders that receive an error message but build a response with no
     * field for it. The first placeholder takes the API key and the second the message that is
     * dropped. Because it concatenates two literals, it is a compile-time constant, so the lambdas
     * can use it regardless of where it is declared.
     */
    private static final String SET_MESSAGE_NOT_FOUND_ERROR ="{} response does not support setting error messages" + 
             "but received: {}";
    
    static {
        // The map must exist before the registration runs, because every put below writes into it.
        // An unchecked exception escaping this block surfaces as ExceptionInInitializerError, and
        // the class then cannot be used.
        RESPONSE_CREATORS = new HashMap<>();
        // Runs once per class load. After it returns, no shown code changes the map, so the set of
        // supported keys is fixed for the life of the class.
        initializeErrorResponseBuilders();
    }
    
    /**
     * Gets the appropriate error response builder for the given API key.
     * 
     * @param apiKey the Kafka API key
     * @return the appropriate error response builder, or a default one if not found
     */
    public static ErrorResponseBuilder getResponseBuilder(ApiKeys apiKey) {
        // getOrDefault receives its default as an already evaluated argument. So
        // createDefaultErrorCreator runs, and a new fallback lambda is made, on every call, even
        // when the key is found; the fallback only logs once its build method is invoked. HashMap
        // accepts a null key, so a null apiKey gets the fallback rather than an exception.
        return RESPONSE_CREATORS.getOrDefault(apiKey, createDefaultErrorCreator());
    }
    
    /**
     * Convenience method to create an error response for a given API key.
     * 
     * @param apiKey the Kafka API key
     * @param request the original request message
     * @param errorCode the error code to include in the response
     * @param errorMessage the error message
     * @return an Optional containing the error response, or empty if creation failed
     */
    public static Optional<ApiMessage> createErrorResponse(
            ApiKeys apiKey, ApiMessage request, short errorCode, String errorMessage) {
        
        // All four createErrorResponse overloads end here. The enum overload with a message is the
        // only one that performs the lookup and the build.
        ErrorResponseBuilder creator = getResponseBuilder(apiKey);
        // The builder's Optional is returned unchanged. Every hand-written builder registered
        // below returns Optional.of, so an empty result comes from the fallback or from a
        // generated builder. A request of the wrong class causes a ClassCastException inside the
        // builder's cast, and a null request causes a NullPointerException on its first accessor
        // call; neither is caught here.
        return creator.build(apiKey, request, errorCode, errorMessage);
    }
    
    /**
     * Convenience method to create an error response with no error message.
     * 
     * @param apiKey the Kafka API key
     * @param request the original request message
     * @param errorCode the error code to include in the response
     * @return an Optional containing the error response, or empty if creation failed
     */
    public static Optional<ApiMessage> createErrorResponse(
            ApiKeys apiKey, ApiMessage request, short errorCode) {
        // Passes a null message. Builders that check for null leave the response's message field
        // at its default. Builders that call setErrorMessage directly, such as PRODUCE or
        // SHARE_GROUP_DESCRIBE, store the null explicitly.
        return createErrorResponse(apiKey, request, errorCode, null);
    }
    
    /**
     * Convenience method to create an error response using API key ID.
     * 
     * @param apiKeyId the Kafka API key ID (short)
     * @param request the original request message
     * @param errorCode the error code to include in the response
     * @param errorMessage the error message
     * @return an Optional containing the error response, or empty if creation failed
     */
    public static Optional<ApiMessage> createErrorResponse(
            short apiKeyId, ApiMessage request, short errorCode, String errorMessage) {
        
        // The numeric id is converted to an ApiKeys constant before any lookup. Whatever
        // ApiKeys.forId does with an id it does not recognise, this method does not catch it, so
        // the outcome passes straight to the caller.
        ApiKeys apiKey = ApiKeys.forId(apiKeyId);
        // From here, behaviour matches the enum overload exactly. The same key reached by id or by
        // constant yields the same builder and the same response.
        return createErrorResponse(apiKey, request, errorCode, errorMessage);
    }
    
    /**
     * Convenience method to create an error response using API key ID with no error message.
     * 
     * @param apiKeyId the Kafka API key ID (short)
     * @param request the original request message
     * @param errorCode the error code to include in the response
     * @return an Optional containing the error response, or empty if creation failed
     */
    public static Optional<ApiMessage> createErrorResponse(
            short apiKeyId, ApiMessage request, short errorCode) {
        // Chains to the id overload with a null message. A call here therefore goes through
        // ApiKeys.forId and then through the same null-message handling as the enum overload.
        return createErrorResponse(apiKeyId, request, errorCode, null);
    }
    
    /**
     * Registers APIs from the generated SimpleApiErrorCreators class.
     */
    private static void registerSimpleApis() {
        try {
            // The generated map is fetched once for registration. If this call throws, the catch
            // below logs the failure and returns, and only the hand-written builders stay
            // registered.
            Map<ApiKeys, ErrorResponseBuilder> simpleApiCreators = SimpleApiErrorCreators.getAllErrorResponses();
            
            // Only add simple APIs that aren't already manually defined
            Map<ApiKeys, ErrorResponseBuilder> newCreators = new HashMap<>();
            // Candidates are collected in a separate map and merged after the loop. An exception
            // partway through the iteration therefore adds none of the generated builders, rather
            // than a partial set.
            for (Map.Entry<ApiKeys, ErrorResponseBuilder> entry : simpleApiCreators.entrySet()) {
                // This check only works because the method is called after every manual put in
                // initializeErrorResponseBuilders. For a key present in both places, the
                // hand-written builder is kept and the generated one is dropped with a debug line.
                if (!RESPONSE_CREATORS.containsKey(entry.getKey())) {
                    newCreators.put(entry.getKey(), entry.getValue());
                } else {
                    LOGGER.debug("Skipping {} - already registered as complex API", entry.getKey().name());
                }
            }
            
            // A single merge into the shared map. Keys skipped above are not in newCreators, so no
            // hand-written entry can be replaced by this call.
            RESPONSE_CREATORS.putAll(newCreators);
            // The logged count is the number of generated builders actually added. Keys skipped
            // because a manual builder already existed are not counted.
            LOGGER.info("Registered {} simple APIs using generated SimpleApiErrorCreators", newCreators.size());
        } catch (Exception e) {
            // The clause catches Exception only. An Error raised by the generated class is not
            // caught here and would propagate out of the static initializer, failing class
            // initialization.
            LOGGER.error("Failed to register simple APIs from generated class", e);
        }
    }
    
    /**
     * Initializes the registry with complex API creators that need manual implementation.
     * Simple APIs are registered separately from the generated SimpleApiErrorCreators class.
     */
    private static void initializeErrorResponseBuilders() {
        // === COMPLEX APIS (require manual implementation) ===
        // These APIs have complex structures with arrays, nested objects, or special logic
        
        // PRODUCE - Complex with topics and partitions arrays
        RESPONSE_CREATORS.put(ApiKeys.PRODUCE, (apiKey, request, errorCode, errorMessage) -> {
            // Every hand-written builder below follows the same pattern. It creates a fresh
            // response, casts the request to the request class for its key, and adds one response
            // entry for each request entry, in request order, with the error code on the innermost
            // entries. The cast is where a request of another class would fail.
            ProduceResponseData response = new ProduceResponseData();
            // Example: topics A with partitions 0 and 1, and B with partition 3. The result is two
            // TopicProduceResponse entries holding three PartitionProduceResponse entries in
            // total, each with the error code. Topic name and topic id are both copied so that
            // each entry can be matched to its request topic.
            ProduceRequestData produceRequest = (ProduceRequestData) request;
            
            // A request with no topics gives a response whose responses list is empty, still
            // wrapped in Optional.of rather than returned empty.
            produceRequest.topicData().forEach(topicData -> {
                // Create topic response
                ProduceResponseData.TopicProduceResponse topicResponse = 
                    new ProduceResponseData.TopicProduceResponse()
                        .setName(topicData.name())
                        .setTopicId(topicData.topicId());
                
                // Create partition responses with error
                topicData.partitionData().forEach(partitionData -> {
                    // The partition index is copied from the request partition. Unlike most
                    // builders below, the message is set without a null check, so a null message
                    // is stored as given.
                    ProduceResponseData.PartitionProduceResponse partitionResponse = 
                        new ProduceResponseData.PartitionProduceResponse()
                            .setIndex(partitionData.index())
                            .setErrorCode(errorCode)
                            .setErrorMessage(errorMessage);
                    
                    topicResponse.partitionResponses().add(partitionResponse);
                });
                
                response.responses().add(topicResponse);
            });
            
            // Only the per-partition fields are filled. Every other field of the produce response
            // keeps the value a new ProduceResponseData starts with.
            return Optional.of(response);
        });
        
        // FETCH - Complex with topics and partitions arrays
        RESPONSE_CREATORS.put(ApiKeys.FETCH, (apiKey, request, errorCode, errorMessage) -> {
            // For fetch, only the per-partition error code is written. errorMessage is not used,
            // and no top-level field of the response is set.
            FetchResponseData response = new FetchResponseData();
            FetchRequestData fetchRequest = (FetchRequestData) request;
            
            // Both the topic name and the topic id are copied from the request topic, so the
            // response echoes whichever of them the request carried.
            fetchRequest.topics().forEach(topicData -> {
                // Create topic response
                FetchResponseData.FetchableTopicResponse topicResponse = 
                    new FetchResponseData.FetchableTopicResponse()
                        .setTopic(topicData.topic())
                        .setTopicId(topicData.topicId());
                
                // Create partition responses with error
                topicData.partitions().forEach(partitionData -> {
                    // The request's partition() value becomes the response's partitionIndex. The
                    // names differ between the two message types, but the number is the same.
                    FetchResponseData.PartitionData partitionResponse = 
                        new FetchResponseData.PartitionData()
                            .setPartitionIndex(partitionData.partition())
                            .setErrorCode(errorCode);
                    
                    topicResponse.partitions().add(partitionResponse);
                });
                
                response.responses().add(topicResponse);
            });
            
            return Optional.of(response);
        });
        
        // OFFSET_COMMIT - Complex with topics and partitions arrays
        RESPONSE_CREATORS.put(ApiKeys.OFFSET_COMMIT, (apiKey, request, errorCode, errorMessage) -> {
            // The offset commit builder copies only the topic name, with no topic id. errorMessage
            // is not used anywhere in this builder.
            OffsetCommitResponseData response = new OffsetCommitResponseData();
            OffsetCommitRequestData offsetCommitRequest = (OffsetCommitRequestData) request;
            
            offsetCommitRequest.topics().forEach(topicData -> {
                // Create topic response
                OffsetCommitResponseData.OffsetCommitResponseTopic topicResponse = 
                    new OffsetCommitResponseData.OffsetCommitResponseTopic()
                        .setName(topicData.name());
                
                // Create partition responses with error
                topicData.partitions().forEach(partitionData -> {
                    // Example: topic T with partitions 4 and 7 gives one topic entry holding two
                    // partition entries, 4 and 7, both carrying the same error code.
                    OffsetCommitResponseData.OffsetCommitResponsePartition partitionResponse = 
                        new OffsetCommitResponseData.OffsetCommitResponsePartition()
                            .setPartitionIndex(partitionData.partitionIndex())
                            .setErrorCode(errorCode);
                    
                    topicResponse.partitions().add(partitionResponse);
                });
                
                response.topics().add(topicResponse);
            });
            
            return Optional.of(response);
        });
        
        // CREATE_TOPICS - Complex with topics array
        RESPONSE_CREATORS.put(ApiKeys.CREATE_TOPICS, (apiKey, request, errorCode, errorMessage) -> {
            // One CreatableTopicResult is added per requested topic, keyed by name. No partition
            // or configuration details are filled in.
            CreateTopicsResponseData response = new CreateTopicsResponseData();
            CreateTopicsRequestData createTopicsRequest = (CreateTopicsRequestData) request;
            
            // Duplicated topic names in the request are not merged. Each occurrence gets its own
            // result, in request order.
            createTopicsRequest.topics().forEach(topicData -> {
                CreateTopicsResponseData.CreatableTopicResult topicResult = 
                    new CreateTopicsResponseData.CreatableTopicResult()
                        .setName(topicData.name())
                        .setErrorCode(errorCode);
                
                if (errorMessage != null) {
                    topicResult.setErrorMessage(errorMessage);
                }
                
                response.topics().add(topicResult);
            });
            
            return Optional.of(response);
        });
        
        // DELETE_TOPICS - Complex with responses array
        RESPONSE_CREATORS.put(ApiKeys.DELETE_TOPICS, (apiKey, request, errorCode, errorMessage) -> {
            // Both request lists are walked, whatever the request version. Results from topicNames
            // come first, then those from topics. For example, topicNames [x] plus topics [one
            // entry with only an id] gives two results, x first.
            DeleteTopicsResponseData response = new DeleteTopicsResponseData();
            DeleteTopicsRequestData deleteTopicsRequest = (DeleteTopicsRequestData) request;
            
            // There is one result per entry in topicNames (up to v5) and per entry in topics
            // (v6 on, by name or topic id).
            deleteTopicsRequest.topicNames().forEach(topicName -> {
                // Results built from topicNames carry only a name and the error fields. No topic
                // id is set on them.
                DeleteTopicsResponseData.DeletableTopicResult topicResult = 
                    new DeleteTopicsResponseData.DeletableTopicResult()
                        .setName(topicName)
                        .setErrorCode(errorCode);
                
                if (errorMessage != null) {
                    topicResult.setErrorMessage(errorMessage);
                }
                
                response.responses().add(topicResult);
            });
            // The message's default is null, so a null message keeps it.
            deleteTopicsRequest.topics().forEach(topicState -> response.responses().add(
                new DeleteTopicsResponseData.DeletableTopicResult()
                    .setName(topicState.name())
                    .setTopicId(topicState.topicId())
                    .setErrorCode(errorCode)
                    .setErrorMessage(errorMessage)));
            
            return Optional.of(response);
        });
        
        // LIST_OFFSETS - Complex with topics and partitions arrays
        RESPONSE_CREATORS.put(ApiKeys.LIST_OFFSETS, (apiKey, request, errorCode, errorMessage) -> {
            // List offsets: one topic entry per request topic and one partition entry per request
            // partition. The error message is not used.
            ListOffsetsResponseData response = new ListOffsetsResponseData();
            ListOffsetsRequestData listRequest = (ListOffsetsRequestData) request;
            
            listRequest.topics().forEach(topicData -> {
                ListOffsetsResponseData.ListOffsetsTopicResponse topicResponse = 
                    new ListOffsetsResponseData.ListOffsetsTopicResponse()
                        .setName(topicData.name());
                
                // Only the partition index and the error code are set. The other fields of each
                // partition entry keep their defaults.
                topicData.partitions().forEach(partitionData -> {
                    ListOffsetsResponseData.ListOffsetsPartitionResponse partitionResponse = 
                        new ListOffsetsResponseData.ListOffsetsPartitionResponse()
                            .setPartitionIndex(partitionData.partitionIndex())
                            .setErrorCode(errorCode);
                    
                    topicResponse.partitions().add(partitionResponse);
                });
                
                response.topics().add(topicResponse);
            });
            
            return Optional.of(response);
        });
        
        // OFFSET_FETCH - Complex with topics and partitions arrays
        RESPONSE_CREATORS.put(ApiKeys.OFFSET_FETCH, (apiKey, request, errorCode, errorMessage) -> {
            // Both the top-level topics and the groups are walked, whatever the request version. A
            // request that fills only one of the two lists gives a response whose other list stays
            // empty.
            OffsetFetchResponseData response = new OffsetFetchResponseData();
            OffsetFetchRequestData offsetRequest = (OffsetFetchRequestData) request;
            
            // Up to v7 the topics are listed at the top level: each partition index becomes one
            // partition entry with the error code. From v8 on they are listed per group, and each
            // group carries the error code.
            offsetRequest.topics().forEach(topicData -> {
                OffsetFetchResponseData.OffsetFetchResponseTopic topicResponse = 
                    new OffsetFetchResponseData.OffsetFetchResponseTopic()
                        .setName(topicData.name());
                
                // partitionIndexes holds plain integers, so each one is used directly as the
                // partition index of the response entry.
                topicData.partitionIndexes().forEach(partitionIndex -> {
                    OffsetFetchResponseData.OffsetFetchResponsePartition partitionResponse = 
                        new OffsetFetchResponseData.OffsetFetchResponsePartition()
                            .setPartitionIndex(partitionIndex)
                            .setErrorCode(errorCode);
                    
                    topicResponse.partitions().add(partitionResponse);
                });
                
                response.topics().add(topicResponse);
            });
            // Each group entry gets only the group id and the error code, with no topics nested
            // inside it. For example, groups g1 and g2 give two group entries. errorMessage is not
            // used for groups or topics.
            offsetRequest.groups().forEach(groupData -> response.groups().add(
                new OffsetFetchResponseData.OffsetFetchResponseGroup()
                    .setGroupId(groupData.groupId())
                    .setErrorCode(errorCode)));
            
            return Optional.of(response);
        });
        
        // DESCRIBE_GROUPS - Complex with groups array
        RESPONSE_CREATORS.put(ApiKeys.DESCRIBE_GROUPS, (apiKey, request, errorCode, errorMessage) -> {
            // The groups of a describe-groups request are plain id strings. Each one becomes a
            // DescribedGroup with the error code, and with the message only when it is non-null.
            DescribeGroupsResponseData response = new DescribeGroupsResponseData();
            DescribeGroupsRequestData describeRequest = (DescribeGroupsRequestData) request;
            
            describeRequest.groups().forEach(groupId -> {
                DescribeGroupsResponseData.DescribedGroup group = 
                    new DescribeGroupsResponseData.DescribedGroup()
                        .setGroupId(groupId)
                        .setErrorCode(errorCode);
                
                if (errorMessage != null) {
                    group.setErrorMessage(errorMessage);
                }
                
                response.groups().add(group);
            });
            
            return Optional.of(response);
        });
        
        // DELETE_RECORDS - Complex with topics array
        RESPONSE_CREATORS.put(ApiKeys.DELETE_RECORDS, (apiKey, request, errorCode, errorMessage) -> {
            // Delete records: topic entries and partition entries mirror the request one to one.
            // Only the error code is filled in.
            DeleteRecordsResponseData response = new DeleteRecordsResponseData();
            DeleteRecordsRequestData deleteRequest = (DeleteRecordsRequestData) request;
            
            deleteRequest.topics().forEach(topicData -> {
                DeleteRecordsResponseData.DeleteRecordsTopicResult topicResponse = 
                    new DeleteRecordsResponseData.DeleteRecordsTopicResult()
                        .setName(topicData.name());
                
                topicData.partitions().forEach(partitionData -> {
                    DeleteRecordsResponseData.DeleteRecordsPartitionResult partitionResponse = 
                        new DeleteRecordsResponseData.DeleteRecordsPartitionResult()
                            .setPartitionIndex(partitionData.partitionIndex())
                            .setErrorCode(errorCode);
                    
                    topicResponse.partitions().add(partitionResponse);
                });
                
                response.topics().add(topicResponse);
            });
            
            return Optional.of(response);
        });
        
        // OFFSET_FOR_LEADER_EPOCH - Complex with topics and partitions arrays
        RESPONSE_CREATORS.put(ApiKeys.OFFSET_FOR_LEADER_EPOCH, (apiKey, request, errorCode, errorMessage) -> {
            // The request field topic() is copied into setTopic, and partition() into
            // setPartition. No other offset or epoch fields are set on the entries.
            OffsetForLeaderEpochResponseData response = new OffsetForLeaderEpochResponseData();
            OffsetForLeaderEpochRequestData epochRequest = (OffsetForLeaderEpochRequestData) request;
            
            epochRequest.topics().forEach(topicData -> {
                OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResult topicResponse = 
                    new OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResult()
                        .setTopic(topicData.topic());
                
                topicData.partitions().forEach(partitionData -> {
                    OffsetForLeaderEpochResponseData.EpochEndOffset partitionResponse = 
                        new OffsetForLeaderEpochResponseData.EpochEndOffset()
                            .setPartition(partitionData.partition())
                            .setErrorCode(errorCode);
                    
                    topicResponse.partitions().add(partitionResponse);
                });
                
                response.topics().add(topicResponse);
            });
            
            return Optional.of(response);
        });
        
        // WRITE_TXN_MARKERS - Complex with markers array
        RESPONSE_CREATORS.put(ApiKeys.WRITE_TXN_MARKERS, (apiKey, request, errorCode, errorMessage) -> {
            // Three nested levels are copied: marker, then topic, then partition. For example, two
            // markers, the first naming topic T with partitions 0 and 1 and the second naming T
            // with partition 2, give two marker results. Each result has its own T entry, with
            // three partition entries in total.
            WriteTxnMarkersResponseData response = new WriteTxnMarkersResponseData();
            WriteTxnMarkersRequestData markersRequest = (WriteTxnMarkersRequestData) request;
            
            markersRequest.markers().forEach(markerData -> {
                // The producer id is copied into each marker result, which is what ties that
                // result to its marker in the request.
                WriteTxnMarkersResponseData.WritableTxnMarkerResult markerResponse = 
                    new WriteTxnMarkersResponseData.WritableTxnMarkerResult()
                        .setProducerId(markerData.producerId());
                
                markerData.topics().forEach(topicData -> {
                    WriteTxnMarkersResponseData.WritableTxnMarkerTopicResult topicResponse = 
                        new WriteTxnMarkersResponseData.WritableTxnMarkerTopicResult()
                            .setName(topicData.name());
                    
                    topicData.partitionIndexes().forEach(partitionIndex -> {
                        WriteTxnMarkersResponseData.WritableTxnMarkerPartitionResult partitionResponse = 
                            new WriteTxnMarkersResponseData.WritableTxnMarkerPartitionResult()
                                .setPartitionIndex(partitionIndex)
                                .setErrorCode(errorCode);
                        
                        topicResponse.partitions().add(partitionResponse);
                    });
                    
                    markerResponse.topics().add(topicResponse);
                });
                
                response.markers().add(markerResponse);
            });
            
            return Optional.of(response);
        });
        
        // TXN_OFFSET_COMMIT - Complex with topics and partitions arrays
        RESPONSE_CREATORS.put(ApiKeys.TXN_OFFSET_COMMIT, (apiKey, request, errorCode, errorMessage) -> {
            // Transactional offset commit has the same two-level shape as OFFSET_COMMIT. It copies
            // topic names and partition indexes and sets only the error code.
            TxnOffsetCommitResponseData response = new TxnOffsetCommitResponseData();
            TxnOffsetCommitRequestData txnOffsetRequest = (TxnOffsetCommitRequestData) request;
            
            txnOffsetRequest.topics().forEach(topicData -> {
                TxnOffsetCommitResponseData.TxnOffsetCommitResponseTopic topicResponse = 
                    new TxnOffsetCommitResponseData.TxnOffsetCommitResponseTopic()
                        .setName(topicData.name());
                
                topicData.partitions().forEach(partitionData -> {
                    TxnOffsetCommitResponseData.TxnOffsetCommitResponsePartition partitionResponse = 
                        new TxnOffsetCommitResponseData.TxnOffsetCommitResponsePartition()
                            .setPartitionIndex(partitionData.partitionIndex())
                            .setErrorCode(errorCode);
                    
                    topicResponse.partitions().add(partitionResponse);
                });
                
                response.topics().add(topicResponse);
            });
            
            return Optional.of(response);
        });
        
        // ADD_PARTITIONS_TO_TXN - Complex with topics and partitions arrays at v0-3
        RESPONSE_CREATORS.put(ApiKeys.ADD_PARTITIONS_TO_TXN, (apiKey, request, errorCode, errorMessage) -> {
            // The top-level error code is read from v4 on. Up to v3 the error is carried by each
            // requested topic and partition; a v4+ request has no v3-and-below topics.
            AddPartitionsToTxnResponseData response = new AddPartitionsToTxnResponseData().setErrorCode(errorCode);
            // The top-level error code is set before the request is read, so it is also present on
            // responses to requests at version 3 and below.
            AddPartitionsToTxnRequestData addPartitionsRequest = (AddPartitionsToTxnRequestData) request;

            // Example: a version 3 request with topic T and partitions 0 and 2 gives one topic
            // result holding two partition results. Each partition result carries the error code
            // in partitionErrorCode.
            addPartitionsRequest.v3AndBelowTopics().forEach(topicData -> {
                AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResult topicResponse =
                    new AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResult()
                        .setName(topicData.name());

                // partitions() holds plain integers here. They go into the partition index, and
                // the code is set through setPartitionErrorCode rather than setErrorCode.
                topicData.partitions().forEach(partitionIndex -> {
                    AddPartitionsToTxnResponseData.AddPartitionsToTxnPartitionResult partitionResponse =
                        new AddPartitionsToTxnResponseData.AddPartitionsToTxnPartitionResult()
                            .setPartitionIndex(partitionIndex)
                            .setPartitionErrorCode(errorCode);

                    topicResponse.resultsByPartition().add(partitionResponse);
                });

                response.resultsByTopicV3AndBelow().add(topicResponse);
            });

            // This response has no place for the message, so a non-null message is only logged at
            // info level and then dropped. The same pattern appears for DESCRIBE_LOG_DIRS,
            // DELETE_GROUPS and DESCRIBE_TOPIC_PARTITIONS.
            if (errorMessage != null) {
                LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.ADD_PARTITIONS_TO_TXN, errorMessage);
            }

            return Optional.of(response);
        });

        // CREATE_ACLS - Complex with results array
        RESPONSE_CREATORS.put(ApiKeys.CREATE_ACLS, (apiKey, request, errorCode, errorMessage) -> {
            // Results carry only error fields and nothing copied from the creation they answer.
            // Their count and order are therefore the only link to the request: N creations give N
            // results in the same order.
            CreateAclsResponseData response = new CreateAclsResponseData();
            CreateAclsRequestData createAclsRequest = (CreateAclsRequestData) request;
            
            createAclsRequest.creations().forEach(creation ->  {
                CreateAclsResponseData.AclCreationResult result = 
                    new CreateAclsResponseData.AclCreationResult()
                        .setErrorCode(errorCode);

                if (errorMessage != null) {
                    result.setErrorMessage(errorMessage);
                }
                
                response.results().add(result);
            });
            
            return Optional.of(response);
        });
        
        // DELETE_ACLS - Complex with filterResults array
        RESPONSE_CREATORS.put(ApiKeys.DELETE_ACLS, (apiKey, request, errorCode, errorMessage) -> {
            // One filter result is added per delete filter, in order, with no matching ACLs
            // listed. As with creations, position is what links each result to its filter.
            DeleteAclsResponseData response = new DeleteAclsResponseData();
            DeleteAclsRequestData deleteAclsRequest = (DeleteAclsRequestData) request;
            
            deleteAclsRequest.filters().forEach(filter -> {
                DeleteAclsResponseData.DeleteAclsFilterResult result = 
                    new DeleteAclsResponseData.DeleteAclsFilterResult()
                        .setErrorCode(errorCode);

                if (errorMessage != null) {
                    result.setErrorMessage(errorMessage);
                }

                response.filterResults().add(result);
            });

            return Optional.of(response);
        });
        
        // DESCRIBE_CONFIGS - Complex with results array
        RESPONSE_CREATORS.put(ApiKeys.DESCRIBE_CONFIGS, (apiKey, request, errorCode, errorMessage) -> {
            // Resource type and name are copied so each result names the resource it answers. The
            // list of configuration entries in each result is left as constructed.
            DescribeConfigsResponseData response = new DescribeConfigsResponseData();
            DescribeConfigsRequestData describeConfigsRequest = (DescribeConfigsRequestData) request;
            
            describeConfigsRequest.resources().forEach(resource -> {
                DescribeConfigsResponseData.DescribeConfigsResult result = 
                    new DescribeConfigsResponseData.DescribeConfigsResult()
                        .setResourceType(resource.resourceType())
                        .setResourceName(resource.resourceName())
                        .setErrorCode(errorCode);
                
                if (errorMessage != null) {
                    result.setErrorMessage(errorMessage);
                }
                
                response.results().add(result);
            });
            
            return Optional.of(response);
        });
        
        // ALTER_CONFIGS - Complex with responses array
        RESPONSE_CREATORS.put(ApiKeys.ALTER_CONFIGS, (apiKey, request, errorCode, errorMessage) -> {
            // Alter configs: one response per resource, with type and name copied. The message is
            // set only when it is non-null.
            AlterConfigsResponseData response = new AlterConfigsResponseData();
            AlterConfigsRequestData alterConfigsRequest = (AlterConfigsRequestData) request;
            
            alterConfigsRequest.resources().forEach(resource -> {
                AlterConfigsResponseData.AlterConfigsResourceResponse result = 
                    new AlterConfigsResponseData.AlterConfigsResourceResponse()
                        .setResourceType(resource.resourceType())
                        .setResourceName(resource.resourceName())
                        .setErrorCode(errorCode);
                
                if (errorMessage != null) {
                    result.setErrorMessage(errorMessage);
                }
                
                response.responses().add(result);
            });
            
            return Optional.of(response);
        });
        
        // ALTER_REPLICA_LOG_DIRS - Complex with results array and nested structure
        RESPONSE_CREATORS.put(ApiKeys.ALTER_REPLICA_LOG_DIRS, (apiKey, request, errorCode, errorMessage) -> {
            // Log directories are flattened away. Each topic under each directory becomes its own
            // top-level result, and the directory path itself is not recorded. For example,
            // directories d1 and d2 that both list topic T give two separate results named T.
            AlterReplicaLogDirsResponseData response = new AlterReplicaLogDirsResponseData();
            AlterReplicaLogDirsRequestData alterReplicaRequest = (AlterReplicaLogDirsRequestData) request;
            
            alterReplicaRequest.dirs().forEach(dir -> {
                dir.topics().forEach(topicData -> {
                    AlterReplicaLogDirsResponseData.AlterReplicaLogDirTopicResult topicResponse = 
                        new AlterReplicaLogDirsResponseData.AlterReplicaLogDirTopicResult()
                            .setTopicName(topicData.name());
                    
                    topicData.partitions().forEach(partitionIndex -> {
                        AlterReplicaLogDirsResponseData.AlterReplicaLogDirPartitionResult partitionResponse = 
                            new AlterReplicaLogDirsResponseData.AlterReplicaLogDirPartitionResult()
                                .setPartitionIndex(partitionIndex)
                                .setErrorCode(errorCode);

                        topicResponse.partitions().add(partitionResponse);
                    });
                    
                    response.results().add(topicResponse);
                });
            });
            
            return Optional.of(response);
        });
        
        // DESCRIBE_LOG_DIRS - Complex with results array and specific objects
        RESPONSE_CREATORS.put(ApiKeys.DESCRIBE_LOG_DIRS, (apiKey, request, errorCode, errorMessage) -> {
            // The request is neither cast nor read, so any request class is accepted under this
            // key. The response always holds exactly one result, with the error code and the
            // literal log directory "unknown".
            DescribeLogDirsResponseData response = new DescribeLogDirsResponseData();

            DescribeLogDirsResponseData.DescribeLogDirsResult result = 
                    new DescribeLogDirsResponseData.DescribeLogDirsResult()
                        .setErrorCode(errorCode)
                        .setLogDir("unknown");

            if (errorMessage != null) {
                LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.DESCRIBE_LOG_DIRS, errorMessage);
            }
            
            response.results().add(result);
            
            return Optional.of(response);
        });
        
        // CREATE_PARTITIONS - Complex with results array
        RESPONSE_CREATORS.put(ApiKeys.CREATE_PARTITIONS, (apiKey, request, errorCode, errorMessage) -> {
            // Create partitions: one topic result per request topic, keyed by name. The message is
            // set only when it is non-null.
            CreatePartitionsResponseData response = new CreatePartitionsResponseData();
            CreatePartitionsRequestData createPartitionsRequest = (CreatePartitionsRequestData) request;
            
            createPartitionsRequest.topics().forEach(topicData -> {
                CreatePartitionsResponseData.CreatePartitionsTopicResult topicResponse = 
                    new CreatePartitionsResponseData.CreatePartitionsTopicResult()
                        .setName(topicData.name())
                        .setErrorCode(errorCode);
                
                if (errorMessage != null) {
                    topicResponse.setErrorMessage(errorMessage);
                }
                
                response.results().add(topicResponse);
            });
            
            return Optional.of(response);
        });
        
        // DELETE_GROUPS - Complex with results array
        RESPONSE_CREATORS.put(ApiKeys.DELETE_GROUPS, (apiKey, request, errorCode, errorMessage) -> {
            DeleteGroupsResponseData response = new DeleteGroupsResponseData();
            DeleteGroupsRequestData deleteGroupsRequest = (DeleteGroupsRequestData) request;
            
            // The request list is read through groupsNames(). Each name becomes a result with only
            // the group id and the error code.
            deleteGroupsRequest.groupsNames().forEach(groupId -> {
                DeleteGroupsResponseData.DeletableGroupResult result = 
                    new DeleteGroupsResponseData.DeletableGroupResult()
                        .setGroupId(groupId)
                        .setErrorCode(errorCode);
                
                response.results().add(result);
            });
            
            if(errorMessage != null) {
                LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.DELETE_GROUPS, errorMessage);
            }
            return Optional.of(response);
        });
        
        // ELECT_LEADERS - Complex with results array and nested structure
        RESPONSE_CREATORS.put(ApiKeys.ELECT_LEADERS, (apiKey, request, errorCode, errorMessage) -> {
            // Leader election results are grouped by topic. The partition numbers are plain
            // integers stored through setPartitionId, and the error code and message go on each
            // partition. No top-level error field is set.
            ElectLeadersResponseData response = new ElectLeadersResponseData();
            ElectLeadersRequestData electLeadersRequest = (ElectLeadersRequestData) request;
            
            electLeadersRequest.topicPartitions().forEach(topicData -> {
                ElectLeadersResponseData.ReplicaElectionResult topicResponse = 
                    new ElectLeadersResponseData.ReplicaElectionResult()
                        .setTopic(topicData.topic());
                
                topicData.partitions().forEach(partitionIndex -> {
                    ElectLeadersResponseData.PartitionResult partitionResponse = 
                        new ElectLeadersResponseData.PartitionResult()
                            .setPartitionId(partitionIndex)
                            .setErrorCode(errorCode);
                    
                    if (errorMessage != null) {
                        partitionResponse.setErrorMessage(errorMessage);
                    }
                    
                    topicResponse.partitionResult().add(partitionResponse);
                });
                
                response.replicaElectionResults().add(topicResponse);
            });
            
            return Optional.of(response);
        });
        
        // INCREMENTAL_ALTER_CONFIGS - Complex with responses array
        RESPONSE_CREATORS.put(ApiKeys.INCREMENTAL_ALTER_CONFIGS, (apiKey, request, errorCode, errorMessage) -> {
            // The response entry type is IncrementalAlterConfigsResponseData's own nested class,
            // not the AlterConfigs one used above, even though both are named
            // AlterConfigsResourceResponse.
            IncrementalAlterConfigsResponseData response = new IncrementalAlterConfigsResponseData();
            IncrementalAlterConfigsRequestData incrementalAlterRequest = (IncrementalAlterConfigsRequestData) request;
            
            incrementalAlterRequest.resources().forEach(resource -> {
                IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse result = 
                    new IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse()
                        .setResourceType(resource.resourceType())
                        .setResourceName(resource.resourceName())
                        .setErrorCode(errorCode);
                
                if(errorMessage != null) {
                    result.setErrorMessage(errorMessage);
                }
                response.responses().add(result);
            });
            
            return Optional.of(response);
        });
        
        // ALTER_PARTITION_REASSIGNMENTS - Complex with responses array
        RESPONSE_CREATORS.put(ApiKeys.ALTER_PARTITION_REASSIGNMENTS, (apiKey, request, errorCode, errorMessage) -> {
            // The error is set per partition, together with the message when it is non-null.
            // Example: topic T with partitions 1 and 2 gives one topic response holding two
            // partition responses. No top-level field is set.
            AlterPartitionReassignmentsResponseData response = new AlterPartitionReassignmentsResponseData();
            AlterPartitionReassignmentsRequestData alterPartitionRequest = (AlterPartitionReassignmentsRequestData) request;
            
            alterPartitionRequest.topics().forEach(topicData -> {
                AlterPartitionReassignmentsResponseData.ReassignableTopicResponse topicResponse = 
                    new AlterPartitionReassignmentsResponseData.ReassignableTopicResponse()
                        .setName(topicData.name());
                
                topicData.partitions().forEach(partitionData -> {
                    AlterPartitionReassignmentsResponseData.ReassignablePartitionResponse partitionResponse = 
                        new AlterPartitionReassignmentsResponseData.ReassignablePartitionResponse()
                            .setPartitionIndex(partitionData.partitionIndex())
                            .setErrorCode(errorCode);
                    
                    if (errorMessage != null) {
                        partitionResponse.setErrorMessage(errorMessage);
                    }
                    
                    topicResponse.partitions().add(partitionResponse);
                });
                
                response.responses().add(topicResponse);
            });
            
            return Optional.of(response);
        });
        
        
        // OFFSET_DELETE - Complex with topics array
        RESPONSE_CREATORS.put(ApiKeys.OFFSET_DELETE, (apiKey, request, errorCode, errorMessage) -> {
            // Offset delete: the error code is written only on partition entries. errorMessage is
            // not used, and no top-level field is set.
            OffsetDeleteResponseData response = new OffsetDeleteResponseData();
            OffsetDeleteRequestData offsetDeleteRequest = (OffsetDeleteRequestData) request;
            
            offsetDeleteRequest.topics().forEach(topicData -> {
                OffsetDeleteResponseData.OffsetDeleteResponseTopic topicResponse = 
                    new OffsetDeleteResponseData.OffsetDeleteResponseTopic()
                        .setName(topicData.name());
                
                topicData.partitions().forEach(partitionData -> {
                    OffsetDeleteResponseData.OffsetDeleteResponsePartition partitionResponse = 
                        new OffsetDeleteResponseData.OffsetDeleteResponsePartition()
                            .setPartitionIndex(partitionData.partitionIndex())
                            .setErrorCode(errorCode);
                    
                    topicResponse.partitions().add(partitionResponse);
                });
                
                response.topics().add(topicResponse);
            });
            
            return Optional.of(response);
        });
        
        // ALTER_CLIENT_QUOTAS - Complex with entries array
        RESPONSE_CREATORS.put(ApiKeys.ALTER_CLIENT_QUOTAS, (apiKey, request, errorCode, errorMessage) -> {
            // Each quota entry result carries only error fields. The entity of the request entry
            // is not copied, so position is the only link: three request entries give three
            // EntryData entries, in order.
            AlterClientQuotasResponseData response = new AlterClientQuotasResponseData();
            AlterClientQuotasRequestData alterQuotasRequest = (AlterClientQuotasRequestData) request;
            
            alterQuotasRequest.entries().forEach(entry -> {
                AlterClientQuotasResponseData.EntryData entryData = 
                    new AlterClientQuotasResponseData.EntryData()
                        .setErrorCode(errorCode);
                
                if (errorMessage != null) {
                    entryData.setErrorMessage(errorMessage);
                }
                
                response.entries().add(entryData);
            });
            
            return Optional.of(response);
        });
        
        // ALTER_USER_SCRAM_CREDENTIALS - Complex with results array
        RESPONSE_CREATORS.put(ApiKeys.ALTER_USER_SCRAM_CREDENTIALS, (apiKey, request, errorCode, errorMessage) -> {
            // All deletion results come before all upsertion results. For example, deleting user
            // u1 and upserting user u2 gives results [u1, u2]. A user named in both lists appears
            // twice in the results.
            AlterUserScramCredentialsResponseData response = new AlterUserScramCredentialsResponseData();
            AlterUserScramCredentialsRequestData alterScramRequest = (AlterUserScramCredentialsRequestData) request;
            
            // Handle deletions
            alterScramRequest.deletions().forEach(deletion -> {
                AlterUserScramCredentialsResponseData.AlterUserScramCredentialsResult result = 
                    new AlterUserScramCredentialsResponseData.AlterUserScramCredentialsResult()
                        .setUser(deletion.name())
                        .setErrorCode(errorCode);
                
                if (errorMessage != null) {
                    result.setErrorMessage(errorMessage);
                }
                
                response.results().add(result);
            });
            
            // Handle upserts
            alterScramRequest.upsertions().forEach(upsert -> {
                AlterUserScramCredentialsResponseData.AlterUserScramCredentialsResult result = 
                    new AlterUserScramCredentialsResponseData.AlterUserScramCredentialsResult()
                        .setUser(upsert.name())
                        .setErrorCode(errorCode);
                
                if (errorMessage != null) {
                    result.setErrorMessage(errorMessage);
                }
                
                response.results().add(result);
            });
            
            return Optional.of(response);
        });
        
        // UPDATE_FEATURES - Complex with results array
        RESPONSE_CREATORS.put(ApiKeys.UPDATE_FEATURES, (apiKey, request, errorCode, errorMessage) -> {
            // The feature name is copied into each result, and error fields are set per feature
            // only. The response's top-level fields are not touched.
            UpdateFeaturesResponseData response = new UpdateFeaturesResponseData();
            UpdateFeaturesRequestData updateFeaturesRequest = (UpdateFeaturesRequestData) request;
            
            updateFeaturesRequest.featureUpdates().forEach(featureUpdate -> {
                UpdateFeaturesResponseData.UpdatableFeatureResult result = 
                    new UpdateFeaturesResponseData.UpdatableFeatureResult()
                        .setFeature(featureUpdate.feature())
                        .setErrorCode(errorCode);
                
                if (errorMessage != null) {
                    result.setErrorMessage(errorMessage);
                }
                
                response.results().add(result);
            });
            
            return Optional.of(response);
        });
        
        // DESCRIBE_PRODUCERS - Complex with topics and partitions arrays
        RESPONSE_CREATORS.put(ApiKeys.DESCRIBE_PRODUCERS, (apiKey, request, errorCode, errorMessage) -> {
            // Describe producers: one topic response per request topic and one partition response
            // per partitionIndexes entry. The message goes on each partition when it is non-null.
            DescribeProducersResponseData response = new DescribeProducersResponseData();
            DescribeProducersRequestData describeProducersRequest = (DescribeProducersRequestData) request;
            
            describeProducersRequest.topics().forEach(topicData -> {
                DescribeProducersResponseData.TopicResponse topicResponse = 
                    new DescribeProducersResponseData.TopicResponse()
                        .setName(topicData.name());
                
                topicData.partitionIndexes().forEach(partitionIndex -> {
                    DescribeProducersResponseData.PartitionResponse partitionResponse = 
                        new DescribeProducersResponseData.PartitionResponse()
                            .setPartitionIndex(partitionIndex)
                            .setErrorCode(errorCode);
                    
                    if (errorMessage != null) {
                        partitionResponse.setErrorMessage(errorMessage);
                    }
                    
                    topicResponse.partitions().add(partitionResponse);
                });
                
                response.topics().add(topicResponse);
            });
            
            return Optional.of(response);
        });
        
        // DESCRIBE_TRANSACTIONS - Complex with transactionStates array
        RESPONSE_CREATORS.put(ApiKeys.DESCRIBE_TRANSACTIONS, (apiKey, request, errorCode, errorMessage) -> {
            // One transaction state is added per transactional id, holding only that id and the
            // error code. errorMessage is not used.
            DescribeTransactionsResponseData response = new DescribeTransactionsResponseData();
            DescribeTransactionsRequestData describeTransactionsRequest = (DescribeTransactionsRequestData) request;
            
            describeTransactionsRequest.transactionalIds().forEach(transactionalId -> {
                DescribeTransactionsResponseData.TransactionState state = 
                    new DescribeTransactionsResponseData.TransactionState()
                        .setTransactionalId(transactionalId)
                        .setErrorCode(errorCode);
                
                response.transactionStates().add(state);
            });
            
            return Optional.of(response);
        });
        
        // CONSUMER_GROUP_DESCRIBE - returns an empty response without per-group errors
        RESPONSE_CREATORS.put(ApiKeys.CONSUMER_GROUP_DESCRIBE, (apiKey, request, errorCode, errorMessage) -> {
            // The request is not read, and neither errorCode nor errorMessage is used. The caller
            // receives a present response whose group list is empty, not an empty Optional.
            ConsumerGroupDescribeResponseData response = new ConsumerGroupDescribeResponseData();
            
            return Optional.of(response);
        });


        // DESCRIBE_TOPIC_PARTITIONS - Complex with topics array
        RESPONSE_CREATORS.put(ApiKeys.DESCRIBE_TOPIC_PARTITIONS, (apiKey, request, errorCode, errorMessage) -> {
            // The error code is set at topic level, with no partition entries added. A non-null
            // message is logged and dropped after the loop.
            DescribeTopicPartitionsResponseData response = new DescribeTopicPartitionsResponseData();
            DescribeTopicPartitionsRequestData describeTopicPartitionsRequest = (DescribeTopicPartitionsRequestData) request;
            
            describeTopicPartitionsRequest.topics().forEach(topicData -> {
                DescribeTopicPartitionsResponseData.DescribeTopicPartitionsResponseTopic topicResponse = 
                    new DescribeTopicPartitionsResponseData.DescribeTopicPartitionsResponseTopic()
                        .setName(topicData.name())
                        .setErrorCode(errorCode);
                
                response.topics().add(topicResponse);
            });

            if(errorMessage != null) {
                LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.DESCRIBE_TOPIC_PARTITIONS, errorMessage);
            }
            
            return Optional.of(response);
        });


        // SHARE_GROUP_DESCRIBE - Complex with groups array
        RESPONSE_CREATORS.put(ApiKeys.SHARE_GROUP_DESCRIBE, (apiKey, request, errorCode, errorMessage) -> {
            // The group id and error code are set for each requested group id. The message is set
            // without a null check, so null is stored as given.
            ShareGroupDescribeResponseData response = new ShareGroupDescribeResponseData();
            ShareGroupDescribeRequestData describeRequest = (ShareGroupDescribeRequestData) request;
            
            describeRequest.groupIds().forEach(groupId -> {
                ShareGroupDescribeResponseData.DescribedGroup describedGroupResponse = 
                    new ShareGroupDescribeResponseData.DescribedGroup()
                        .setGroupId(groupId)
                        .setErrorCode(errorCode)
                        .setErrorMessage(errorMessage);

                response.groups().add(describedGroupResponse);
            });
            
            return Optional.of(response);
        });


        // INITIALIZE_SHARE_GROUP_STATE - Complex with results array
        RESPONSE_CREATORS.put(ApiKeys.INITIALIZE_SHARE_GROUP_STATE, (apiKey, request, errorCode, errorMessage) -> {
            // Results are keyed by topic id, not name. Partitions are mapped with a stream in
            // request order instead of being appended with forEach. Stream.toList produces an
            // unmodifiable list.
            InitializeShareGroupStateResponseData response = new InitializeShareGroupStateResponseData();
            InitializeShareGroupStateRequestData initializeShareGroupStateRequestData = (InitializeShareGroupStateRequestData) request;

            initializeShareGroupStateRequestData.topics().forEach(topicData -> {
                InitializeShareGroupStateResponseData.InitializeStateResult topicResponse = 
                    new InitializeShareGroupStateResponseData.InitializeStateResult()
                        .setTopicId(topicData.topicId())
                        .setPartitions(topicData.partitions().stream()
                            .map(partitionData -> new InitializeShareGroupStateResponseData.PartitionResult()
                                .setPartition(partitionData.partition())
                                .setErrorCode(errorCode)
                                .setErrorMessage(errorMessage))
                            .toList());
                
                response.results().add(topicResponse);
            });

            return Optional.of(response);
        });


        // READ_SHARE_GROUP_STATE - Complex with results array
        RESPONSE_CREATORS.put(ApiKeys.READ_SHARE_GROUP_STATE, (apiKey, request, errorCode, errorMessage) -> {
            // Read share group state: same shape as the initialize builder. Example: topic id X
            // with partitions 0 and 1 gives one ReadStateResult holding two partition results,
            // each with the code and the message.
            ReadShareGroupStateResponseData response = new ReadShareGroupStateResponseData();
            ReadShareGroupStateRequestData readShareGroupStateRequestData = (ReadShareGroupStateRequestData) request;
            
            readShareGroupStateRequestData.topics().forEach(topicData -> {
                ReadShareGroupStateResponseData.ReadStateResult topicResponse = 
                    new ReadShareGroupStateResponseData.ReadStateResult()
                        .setTopicId(topicData.topicId())
                        .setPartitions(topicData.partitions().stream()
                            .map(partitionData -> new ReadShareGroupStateResponseData.PartitionResult()
                                .setPartition(partitionData.partition())
                                .setErrorCode(errorCode)
                                .setErrorMessage(errorMessage))
                            .toList());
                
                response.results().add(topicResponse);
            });
            
            return Optional.of(response);
        });


        // WRITE_SHARE_GROUP_STATE - Complex with results array
        RESPONSE_CREATORS.put(ApiKeys.WRITE_SHARE_GROUP_STATE, (apiKey, request, errorCode, errorMessage) -> {
            // Write share group state: one WriteStateResult per topic id. Each requested partition
            // is mapped to a result with the error code and message.
            WriteShareGroupStateResponseData response = new WriteShareGroupStateResponseData();
            WriteShareGroupStateRequestData writeShareGroupStateRequestData = (WriteShareGroupStateRequestData) request;
            
            writeShareGroupStateRequestData.topics().forEach(topicData -> {
                WriteShareGroupStateResponseData.WriteStateResult topicResponse = 
                    new WriteShareGroupStateResponseData.WriteStateResult()
                        .setTopicId(topicData.topicId())
                        .setPartitions(topicData.partitions().stream()
                            .map(partitionData -> new WriteShareGroupStateResponseData.PartitionResult()
                                .setPartition(partitionData.partition())
                                .setErrorCode(errorCode)
                                .setErrorMessage(errorMessage))
                            .toList());
                
                response.results().add(topicResponse);
            });
            
            return Optional.of(response);
        });


        // DELETE_SHARE_GROUP_STATE - Complex with results array
        RESPONSE_CREATORS.put(ApiKeys.DELETE_SHARE_GROUP_STATE, (apiKey, request, errorCode, errorMessage) -> {
            // Delete share group state: same per-topic-id, per-partition mapping, again built with
            // a stream and collected by toList.
            DeleteShareGroupStateResponseData response = new DeleteShareGroupStateResponseData();
            DeleteShareGroupStateRequestData deleteShareGroupStateRequestData = (DeleteShareGroupStateRequestData) request;
            
            deleteShareGroupStateRequestData.topics().forEach(topicData -> {
                DeleteShareGroupStateResponseData.DeleteStateResult topicResponse = 
                    new DeleteShareGroupStateResponseData.DeleteStateResult()
                        .setTopicId(topicData.topicId())
                        .setPartitions(topicData.partitions().stream()
                            .map(partitionData -> new DeleteShareGroupStateResponseData.PartitionResult()
                                .setPartition(partitionData.partition())
                                .setErrorCode(errorCode)
                                .setErrorMessage(errorMessage))
                            .toList());
                
                response.results().add(topicResponse);
            });

            return Optional.of(response);
        });


        // READ_SHARE_GROUP_STATE_SUMMARY - Complex with results array
        RESPONSE_CREATORS.put(ApiKeys.READ_SHARE_GROUP_STATE_SUMMARY, (apiKey, request, errorCode, errorMessage) -> {
            // Read share group state summary: per-partition results with the error code and
            // message, grouped under each topic id.
            ReadShareGroupStateSummaryResponseData response = new ReadShareGroupStateSummaryResponseData();
            ReadShareGroupStateSummaryRequestData readShareGroupStateSummaryRequestData = (ReadShareGroupStateSummaryRequestData) request;
            
            readShareGroupStateSummaryRequestData.topics().forEach(topicData -> {
                ReadShareGroupStateSummaryResponseData.ReadStateSummaryResult topicResponse = 
                    new ReadShareGroupStateSummaryResponseData.ReadStateSummaryResult()
                        .setTopicId(topicData.topicId())
                        .setPartitions(topicData.partitions().stream()
                            .map(partitionData -> new ReadShareGroupStateSummaryResponseData.PartitionResult()
                                .setPartition(partitionData.partition())
                                .setErrorCode(errorCode)
                                .setErrorMessage(errorMessage))
                            .toList());
                
                response.results().add(topicResponse);
            });
            
            return Optional.of(response);
        });

        
        // === LOAD SIMPLE APIS ===
        // Register simple APIs from the generated SimpleApiErrorCreators class
        registerSimpleApis();
        
        // The manual and generated counts both come from getReflectionBasedCount. It re-fetches
        // the generated map on each of its two calls here, and the total is the current map size.
        LOGGER.info("Initialized {} error creators ({} manual, {} reflection-based)", 
                   RESPONSE_CREATORS.size(),
                   RESPONSE_CREATORS.size() - getReflectionBasedCount(),
                   getReflectionBasedCount());
    }
    
    /**
     * Returns the size of the generated map, or 0 if fetching it throws any Exception. This way
     * the summary log line cannot itself fail class initialization.
     */
    private static int getReflectionBasedCount() {
        try {
            return SimpleApiErrorCreators.getAllErrorResponses().size();
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Creates a default error creator for unsupported API keys.
     * Returns an empty response instead of throwing an exception.
     */
    private static ErrorResponseBuilder createDefaultErrorCreator() {
        // Every lookup of an unregistered key gets a fresh fallback. Each build call on it logs a
        // warning naming the key and returns Optional.empty(), which createErrorResponse passes
        // straight back to its caller.
        return (apiKey, request, errorCode, errorMessage) -> {
            LOGGER.warn("No specific error creator found for API key: {}. Returning empty response.", apiKey);
            // Return empty response instead of throwing exception
            return Optional.empty();
        };
    }
}
