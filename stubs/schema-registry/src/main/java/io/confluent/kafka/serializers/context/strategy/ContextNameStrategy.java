// Stand-in for the serdes' context name strategy: names the registry context of a topic.
package io.confluent.kafka.serializers.context.strategy;

import org.apache.kafka.common.Configurable;

public interface ContextNameStrategy extends Configurable {

  String contextName(String topic);
}
