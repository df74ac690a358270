/*
 * Names a secret store and its provider configuration, rejecting a blank name or a missing
 * provider as the record is built, whether through Jackson or the Lombok builder.
 */
package io.confluent.gateway.config.secretstore;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.common.secretprovider.ProviderConfig;

import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@Builder
public record SecretStore(@JsonProperty(required = true) String name,
                          @JsonProperty("provider") ProviderConfig provider) {

  public SecretStore {
    if (StringUtils.isBlank(name)) {
      throw new GatewayConfigParseException("Secret store name must not be null or empty");
    }

    if (provider == null) {
      throw new GatewayConfigParseException("Secret store provider must not be null");
    }
  }

  @Override
  @NonNull
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("SecretStore[");
    sb.append("name='").append(name).append('\'');
    // Only the provider's type is printed, not its full configuration; provider is non-null by
    // construction, so this call cannot hit null.
    sb.append(", provider=").append(provider.type());
    sb.append("]");
    return sb.toString();
  }
}
