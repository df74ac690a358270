package io.confluent.gateway.filter.v2fencing;

import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.Errors;

import java.util.Map;

/**
 * The wire error reported for each fenced API. Each API carries a specific code rather than a
 * single generic one.
 */
public final class FencingErrors {

    /**
     * Map.ofEntries rejects duplicate keys when the class loads, so each API may appear only once.
     * FETCH has no entry, because fenced Fetch topics come back as empty partitions with no error.
     */
    private static final Map<ApiKeys, Errors> BY_API = Map.ofEntries(
            Map.entry(ApiKeys.PRODUCE, Errors.NOT_ENOUGH_REPLICAS),
            Map.entry(ApiKeys.LIST_OFFSETS, Errors.OFFSET_NOT_AVAILABLE),
            Map.entry(ApiKeys.OFFSET_COMMIT, Errors.COORDINATOR_LOAD_IN_PROGRESS),
            Map.entry(ApiKeys.OFFSET_FOR_LEADER_EPOCH, Errors.NOT_LEADER_OR_FOLLOWER),
            Map.entry(ApiKeys.JOIN_GROUP, Errors.COORDINATOR_LOAD_IN_PROGRESS),
            Map.entry(ApiKeys.SYNC_GROUP, Errors.COORDINATOR_LOAD_IN_PROGRESS),
            Map.entry(ApiKeys.HEARTBEAT, Errors.COORDINATOR_LOAD_IN_PROGRESS),
            Map.entry(ApiKeys.LEAVE_GROUP, Errors.COORDINATOR_LOAD_IN_PROGRESS),
            Map.entry(ApiKeys.ADD_PARTITIONS_TO_TXN, Errors.COORDINATOR_LOAD_IN_PROGRESS),
            Map.entry(ApiKeys.ADD_OFFSETS_TO_TXN, Errors.COORDINATOR_LOAD_IN_PROGRESS),
            Map.entry(ApiKeys.END_TXN, Errors.COORDINATOR_LOAD_IN_PROGRESS),
            Map.entry(ApiKeys.TXN_OFFSET_COMMIT, Errors.COORDINATOR_LOAD_IN_PROGRESS));

    private FencingErrors() {
    }

    /**
     * @param apiKey a fenceable API
     * @return the wire error for fencing that API
     * @throws UnsupportedOperationException if no fencing error is defined for the API
     */
    public static Errors forApi(final ApiKeys apiKey) {
        // Maps built by Map.of throw NullPointerException for a null key instead of returning
        // null.
        final Errors error = BY_API.get(apiKey);
        // Any API missing from BY_API, FETCH included, throws here.
        if (error == null) {
            throw new UnsupportedOperationException("no fencing error defined for " + apiKey);
        }
        return error;
    }
}
