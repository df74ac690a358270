package io.confluent.gateway.filter.v2fencing.config;

import io.kroxylicious.kafka.common.protocol.ApiKeys;

import java.util.Set;

/**
 * Groups Kafka API keys into traffic types that can be selected as a fencing target.
 */
public enum TrafficType {

  /**
   * The write path.
   */
  PRODUCE(Set.of(
      ApiKeys.PRODUCE
  )),

  /**
   * The read path. Consumers, offset tracking, group coordination.
   */
  CONSUME(Set.of(
      ApiKeys.FETCH,
      ApiKeys.LIST_OFFSETS,
      ApiKeys.OFFSET_COMMIT,
      ApiKeys.OFFSET_FOR_LEADER_EPOCH,
      ApiKeys.JOIN_GROUP,
      ApiKeys.SYNC_GROUP,
      ApiKeys.HEARTBEAT,
      ApiKeys.LEAVE_GROUP
  )),

  /**
   * The transaction coordinator APIs. Rules of this type name no topics.
   */
  TRANSACTION(Set.of(
      ApiKeys.ADD_PARTITIONS_TO_TXN,
      ApiKeys.ADD_OFFSETS_TO_TXN,
      ApiKeys.END_TXN,
      ApiKeys.TXN_OFFSET_COMMIT
  ));

  /**
   * Set.of makes this unmodifiable. It is shared by every caller of covers.
   */
  private final Set<ApiKeys> apiKeys;

  TrafficType(Set<ApiKeys> apiKeys) {
    this.apiKeys = apiKeys;
  }

  /**
   * Returns true if the given API key belongs to this traffic type.
   */
  public boolean covers(ApiKeys apiKey) {
    return apiKeys.contains(apiKey);
  }

  /**
   * Returns true if the given API key belongs to any fenceable traffic type.
   */
  public static boolean isFenceable(ApiKeys apiKey) {
    // A key outside every set, such as METADATA, is never fenceable, whatever the rules say.
    for (TrafficType type : values()) {
      if (type.covers(apiKey)) {
        return true;
      }
    }
    return false;
  }
}
