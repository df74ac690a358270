package io.confluent.gateway.config.route.rules;

/**
 * Client traffic type a fencing rule applies to.
 *
 * <ul>
 *   <li>{@link #PRODUCE} / {@link #CONSUME}: topic data traffic.
 *   <li>{@link #TRANSACTION}: transaction traffic; rules of this type name no topics.
 * </ul>
 */
public enum TrafficType { PRODUCE, CONSUME, TRANSACTION }
