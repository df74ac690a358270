package io.confluent.gateway.configadapter.validation;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.config.Gateway;

import java.util.List;

import lombok.NonNull;

/**
 * Main orchestrator for configuration validation.
 *
 * <p>This class coordinates multiple validators to check different aspects
 * of the gateway configuration and aggregates their results.
 */
public class GatewayConfigurationValidator {

  private final List<ConfigurationValidator> validators;

  public GatewayConfigurationValidator() {
    this(ConfigurationValidatorFactory.createDefaultValidators());
  }

  public GatewayConfigurationValidator(List<ConfigurationValidator> validators) {
    // The list is kept by reference, so later changes made by the caller affect validation.
    this.validators = validators;
  }

  /**
   * Validates the gateway configuration using all configured validators.
   *
   * @param gateway the gateway configuration to validate
   * @return validation result containing any errors found
   */
  public ValidationResult validate(@NonNull Gateway gateway) {
    var result = new ValidationResult();

    // Every validator runs and errors are accumulated; nothing stops at the first failure.
    for (var validator : validators) {
      result.addErrors(validator.validate(gateway));
    }

    return result;
  }

  /**
   * Validates the gateway configuration and throws an exception if invalid.
   *
   * @param gateway the gateway configuration to validate
   * @throws GatewayConfigParseException if validation fails
   */
  public void validateAndThrow(Gateway gateway) {
    // A null gateway is rejected by validate's null check here as well.
    var result = validate(gateway);
    if (result.hasErrors()) {
      // All collected messages go into one exception, so every problem is reported together.
      throw new GatewayConfigParseException("Errors found during configuration validation: " + result.getErrorMessages());
    }
  }
}
