// Stand-in for the protobuf serdes' value: a message with the message indexes it was framed with.
package io.confluent.kafka.serializers.protobuf;

import com.google.protobuf.MessageLite;

import java.util.List;

/** The indexes locate the message type in the registered .proto ([0]: its first message). */
public record IndexedMessage(List<Integer> indexes, MessageLite message) {
}
