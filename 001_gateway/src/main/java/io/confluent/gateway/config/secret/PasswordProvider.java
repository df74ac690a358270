/*
 * Common contract for password sources. Jackson chooses the implementation by deduction from which
 * property is present, value or file, and falls back to InlinePasswordProvider when it cannot
 * tell.
 */
package io.confluent.gateway.config.secret;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION, defaultImpl = InlinePasswordProvider.class)
@JsonSubTypes(
    {
        @JsonSubTypes.Type(value = InlinePasswordProvider.class, name = "inline"),
        @JsonSubTypes.Type(value = FilePasswordProvider.class, name = "file")
    }
)
public interface PasswordProvider {
  String getPassword();

  default void validate() {
    String password = getPassword();
    if (password == null) {
      throw new GatewayConfigParseException("Password provider returned null password");
    }
    // Trimming catches whitespace-only passwords: "   " fails here while " pw " passes.
    if (password.trim().isEmpty()) {
      throw new GatewayConfigParseException("Password contains only whitespace or is empty");
    }
  }
}
