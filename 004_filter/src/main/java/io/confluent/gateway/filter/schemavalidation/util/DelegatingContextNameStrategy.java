/*
 * Maps topic names to context names from a configured map, where the "_default" entry supplies the
 * fallback for topics not listed. configure fills the per-topic map and default context, which
 * contextName then reads. Before configure runs, contextName returns null.
 */
package io.confluent.gateway.filter.schemavalidation.util;

import io.confluent.kafka.serializers.context.strategy.ContextNameStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * ContextNameStrategy that returns different context names
 * depending on the topic name.
 */
public class DelegatingContextNameStrategy implements ContextNameStrategy {

  public static final String MAP_KEY =
      "delegating.context.name.strategy.map";

  private String defaultContext;
  private final Map<String, String> topicContexts = new HashMap<>();

  private static final String DEFAULT = "_default";

  @Override
  public void configure(Map<String, ?> configs) {
    Map<String, String> contextMap = (Map<String, String>) configs.get(
        MAP_KEY
    );
    // A missing or empty map sets no default, so topics without their own entry get null.
    if (contextMap == null || contextMap.isEmpty()) {
      this.defaultContext = null;
    } else {
      this.defaultContext = contextMap.get(DEFAULT);
      contextMap.forEach((topic, ctx) -> {
        // The _default key is kept out of the topic map so it never matches a real topic name.
        if (!DEFAULT.equals(topic)) {
          topicContexts.put(topic, ctx);
        }
      });
    }
  }

  @Override
  public String contextName(String topic) {
    String ctx = topicContexts.get(topic);
    return ctx != null ? ctx : defaultContext;
  }
}
