package io.confluent.gateway.common.security;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Admin credentials.
 */
public record AdminCredential(
    @JsonProperty String username,
    @JsonProperty String password) {

  // The password is left out so it never ends up in logs.
  @Override
  public String toString() {
    // Record equality and hashCode still include the password; only this text form leaves it out.
    return "AdminCredential[username=" + username + "]";
  }
}
