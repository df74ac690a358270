/*
 * Defines a sink that counts each fenced request by plane and topic.
 */
package io.confluent.gateway.filter.v2fencing.metrics;

public interface FenceMeter {
  void recordFenced(String plane, String topic);
}
