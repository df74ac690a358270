package io.confluent.gateway.common.security;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.ConfigUtil;
import io.confluent.gateway.common.secretprovider.SecretStoreConfig;

import lombok.Builder;

/**
 * Configuration for SCRAM server authentication.
 *
 * @param scramCredentialsTtlMs  Cached credentials TTL in ms. Defaults to 10 min when not set
 *                               or negative.
 * @param secretStore            Configuration for the provider used by this server for storing
 *                               secrets.
 * @param alterScramCredentials  Indicates whether the Kafka Gateway should handle the
 *                               {@code ALTER_USER_SCRAM_CREDENTIALS} API. Defaults to {@code false}.
 * @param admin                  Kafka Gateway admin user.
 */
@Builder
public record ScramServerConfig(
    @JsonProperty Long scramCredentialsTtlMs,
    @JsonProperty Boolean alterScramCredentials,
    @JsonProperty AdminCredential admin,
    @JsonProperty SecretStoreConfig secretStore
) {

  /**
   * 10 * 60 * 1000 = 600,000 ms, ten minutes; the product fits in an int before the cast to long.
   */
  private static final Long DEFAULT_SCRAM_CREDENTIALS_TTL_MS = (long) (10 * 60 * 1000);

  /**
   * The compact constructor runs for every construction, including the builder and Jackson, so all
   * of them apply the same defaults.
   */
  public ScramServerConfig {
    scramCredentialsTtlMs = ConfigUtil.defaultIfNullOrNegative(scramCredentialsTtlMs, DEFAULT_SCRAM_CREDENTIALS_TTL_MS);
    alterScramCredentials = ConfigUtil.defaultIfNull(alterScramCredentials, false);
  }
}
