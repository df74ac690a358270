package io.confluent.gateway.configadapter.validation;

import io.confluent.gateway.config.Gateway;

import java.util.List;

/**
 * Interface for configuration validators.
 *
 * <p>Each validator is responsible for checking a specific aspect of the configuration
 * and returning any validation errors found.
 */
public interface ConfigurationValidator {

  /**
   * Validates the gateway configuration.
   *
   * @param gateway the gateway configuration to validate
   * @return list of validation errors, empty if valid
   */
  List<ValidationError> validate(Gateway gateway);
}
