/*
 * Names a secret store that configuration refers to, optionally with provider settings. The
 * compact constructor rejects a blank name. The delegating factory lets JSON give a plain string
 * instead of an object.
 */
package io.confluent.gateway.common.secretprovider;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import org.apache.commons.lang3.StringUtils;

public record SecretStoreConfig(
    @JsonProperty("name")
    String name,

    @JsonProperty("provider")
    ProviderConfig provider
) {
  public SecretStoreConfig {
    // isBlank covers null, empty and whitespace-only names alike.
    if (StringUtils.isBlank(name)) {
      throw new GatewayConfigParseException("secretStore reference must have a name");
    }
  }

  // Allow a plain name string as shorthand for a reference without a provider.
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static SecretStoreConfig fromName(final String name) {
    // Goes through the compact constructor, so a blank string here also fails.
    return new SecretStoreConfig(name, null);
  }
}
