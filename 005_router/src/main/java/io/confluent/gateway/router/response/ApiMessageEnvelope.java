package io.confluent.gateway.router.response;

import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.topology.VirtualNode;

/**
 * One upstream response, paired with the upstream leg it came from (the Kroxylicious route that
 * answered and the virtual node presented to the client for that leg).
 *
 * <p>Messages are held by reference, not deep-copied.</p>
 */
public record ApiMessageEnvelope<B extends ApiMessage>(String route, VirtualNode virtualNode, B message) {
}
