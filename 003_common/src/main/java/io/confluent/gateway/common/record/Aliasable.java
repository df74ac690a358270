/*
 * Types implementing this expose one string through alias().
 */
package io.confluent.gateway.common.record;

public interface Aliasable {
    String alias();
}
