package io.confluent.gateway.router.response;

import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.topology.VirtualNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the upstream responses of a fanned-out request for a {@link ResponseAggregator}.
 *
 * <p>A virtual node may answer only once; a duplicate response for the same node is rejected.</p>
 */
public final class ResponseCollection<B extends ApiMessage> {

    private final List<ApiMessageEnvelope<B>> responses = new ArrayList<>();
    /**
     * Duplicate detection relies on VirtualNode equals and hashCode.
     */
    private final Set<VirtualNode> seenNodes = new HashSet<>();

    /** Adds the upstream response for a leg. Each virtual node may be added at most once. */
    public void addResponse(String route, VirtualNode virtualNode, B message) {
        addResponse(new ApiMessageEnvelope<>(route, virtualNode, message));
    }

    /** Adds an upstream response envelope. Each virtual node may be added at most once. */
    public void addResponse(ApiMessageEnvelope<B> response) {
        // Set.add checks and records the node in one step. On a duplicate it throws before the
        // list changes, so the collection stays as it was.
        if (!seenNodes.add(response.virtualNode())) {
            throw new IllegalArgumentException("duplicate response for node " + response.virtualNode());
        }
        responses.add(response);
    }

    /** The collected responses, in arrival order. */
    public List<ApiMessageEnvelope<B>> responses() {
        // A read-only view rather than a copy, so it shows responses added after this call.
        return Collections.unmodifiableList(responses);
    }

    /** Returns the first collected response. */
    public ApiMessageEnvelope<B> first() {
        // An empty collection throws rather than returning null, so callers never get a null first
        // response.
        if (responses.isEmpty()) {
            throw new IllegalStateException("no responses added to the collection");
        }
        return responses.get(0);
    }

    public boolean isEmpty() {
        return responses.isEmpty();
    }

    public int size() {
        return responses.size();
    }
}
