package io.confluent.gateway.configadapter.validation;

import java.util.Arrays;
import java.util.List;

/**
 * Factory for creating configuration validators.
 */
public class ConfigurationValidatorFactory {

  private ConfigurationValidatorFactory() {}

  /**
   * Creates all default validators for comprehensive configuration checking.
   *
   * @return list of configured validators
   */
  public static List<ConfigurationValidator> createDefaultValidators() {
    // Arrays.asList is fixed-size, so adding or removing validators throws; list order sets the
    // order of reported errors.
    return Arrays.asList(
        new SecretStoreValidator(),
        new StreamingDomainValidator(),
        new RouteValidator()
    );
  }
}
