/*
 * Supplies a password given directly in configuration under the key value, rejecting a null or
 * blank value at construction and masking it in toString.
 */
package io.confluent.gateway.config.secret;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public record InlinePasswordProvider(@JsonProperty(value = "value", required = true) @NonNull String password) implements PasswordProvider {

  public InlinePasswordProvider {
    if (password == null) {
      throw new NullPointerException("password is marked non-null but is null");
    }

    if (StringUtils.isBlank(password)) {
      throw new GatewayConfigParseException("Inline password cannot be empty or whitespace-only");
    }
  }

  @Override
  public String getPassword() {
    return this.password;
  }

  @Override
  public void validate() {
    // Stricter than the interface default, which it does not call: besides empty input it rejects
    // any leading or trailing whitespace, so " pw" passes construction but fails here.
    if (password.isEmpty()) {
      throw new GatewayConfigParseException("Password cannot be empty");
    }

    var trimmed = password.trim();
    if (trimmed.length() != password.length()) {
      throw new GatewayConfigParseException("Password should not have leading/trailing whitespace");
    }
  }

  @Override
  @NonNull
  public String toString() {
    // Fixed text, so toString never exposes the password in logs.
    return "InlinePasswordProvider[masked=*******]";
  }

  @JsonProperty(value = "value", required = true)
  @NonNull
  public String password() {
    return password;
  }
}
