/*
 * Shared contract for store configs: a location, a type and an optional password, with default
 * validation and helpers that normalize location and type.
 */
package io.confluent.gateway.config.ssl;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.config.secret.PasswordProvider;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

interface Store {

  /**
   * Type names are held in upper case, which is why validate upper-cases type() before the lookup;
   * "pkcs12" is therefore accepted.
   */
  Set<String> SUPPORTED_TYPES = Set.of("JKS", "PKCS12", "PEM");
  String DEFAULT_TYPE = "JKS";

  String location();

  String type();

  PasswordProvider password();

  /**
   * Validates common store configuration.
   */
  default void validate() {
    if (StringUtils.isBlank(location())) {
      throw new GatewayConfigParseException("Store location cannot be null or empty");
    }

    if (StringUtils.isBlank(type())) {
      throw new GatewayConfigParseException("Store type cannot be null or empty");
    }

    if (!SUPPORTED_TYPES.contains(type().toUpperCase())) {
      throw new GatewayConfigParseException(
          "Unsupported store type: " + type() + ". Supported types: " + SUPPORTED_TYPES);
    }

    // Validate password if provided
    if (password() != null) {
      password().validate();
    }
  }

  /**
   * Gets the effective store type, defaulting to JKS if not specified.
   */
  default String getEffectiveType() {
    var storeType = StringUtils.trimToEmpty(type());
    // Unlike validate, which rejects a blank type, this maps a null or blank type to JKS;
    // otherwise " pem " becomes "PEM".
    return StringUtils.isEmpty(storeType) ? DEFAULT_TYPE : storeType.trim().toUpperCase();
  }

  /**
   * Gets the effective store location, trimmed.
   */
  default String getEffectiveLocation() {
    // A null location becomes an empty string rather than null.
    return StringUtils.trimToEmpty(location()).trim();
  }
}
