// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.filter.metadata;

import java.util.Map;

import io.kroxylicious.kafka.common.Uuid;

public record TopicNameMapping(Map<Uuid, String> topicNames) {
}
