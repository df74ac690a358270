/*
 * Empty marker record chosen to mean no authentication.
 */
package io.confluent.gateway.common.security;

public record None() {
}
