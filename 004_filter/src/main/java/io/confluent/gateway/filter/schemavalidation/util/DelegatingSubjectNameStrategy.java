/*
 * Picks a subject name strategy per topic. configure resolves each strategy type named in a
 * topic-to-type map against a caller-supplied cache of strategy instances. The "_default" entry,
 * or TOPIC when it is absent, becomes the fallback. subjectName forwards to the chosen instance.
 * configure must run before subjectName or usesSchema, since defaultStrategy stays null until
 * then.
 */
package io.confluent.gateway.filter.schemavalidation.util;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * SubjectNameStrategy that delegates to different subject name strategies
 * depending on the topic name.
 */
public class DelegatingSubjectNameStrategy implements SubjectNameStrategy {

  public static final String MAP_KEY =
      "delegating.subject.name.strategy.map";
  public static final String CACHE_KEY =
      "delegating.subject.name.strategy.cache";

  private SubjectNameStrategy defaultStrategy;
  private final Map<String, SubjectNameStrategy> topicStrategies = new HashMap<>();

  private static final String DEFAULT = "_default";

  @SuppressWarnings("unchecked")
  @Override
  public void configure(Map<String, ?> configs) {
    Map<String, SubjectNameStrategy> cache = (Map<String, SubjectNameStrategy>) configs.get(
        CACHE_KEY
    );
    Map<String, String> strategyMap = (Map<String, String>) configs.get(
        MAP_KEY
    );
    // Without a map, the default becomes the cached TOPIC instance.
    if (strategyMap == null || strategyMap.isEmpty()) {
      defaultStrategy = lookupStrategy(cache, "TOPIC");
    } else {
      // Example: {_default: RECORD, orders: TOPIC} resolves orders to TOPIC and every other topic
      // to RECORD, if both types are in the cache.
      String defaultType = strategyMap.getOrDefault(DEFAULT, "TOPIC");
      defaultStrategy = lookupStrategy(cache, defaultType);
      strategyMap.forEach((topic, type) -> {
        if (!DEFAULT.equals(topic)) {
          topicStrategies.put(topic, lookupStrategy(cache, type));
        }
      });
    }
  }

  @Override
  public String subjectName(String topic, boolean isKey, ParsedSchema schema) {
    // Topics with no entry of their own fall back to the default strategy.
    SubjectNameStrategy strategy = topicStrategies.getOrDefault(topic, defaultStrategy);
    return strategy.subjectName(topic, isKey, schema);
  }

  @Override
  public boolean usesSchema() {
    // True if any configured strategy needs the schema, because which strategy runs depends on the
    // topic.
    if (defaultStrategy.usesSchema()) {
      return true;
    }
    return topicStrategies.values().stream().anyMatch(SubjectNameStrategy::usesSchema);
  }

  private static SubjectNameStrategy lookupStrategy(
      Map<String, SubjectNameStrategy> cache, String type
  ) {
    // An unknown type fails configure at once rather than at the first subjectName call.
    SubjectNameStrategy strategy = cache.get(type);
    if (strategy == null) {
      throw new IllegalArgumentException("Unknown strategy type: " + type);
    }
    return strategy;
  }
}
