/*
 * Gathers the errors of every validator into one list so a run can report them together; messages
 * come out in the order the errors were added.
 */
package io.confluent.gateway.configadapter.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Errors collected from all validators of one validation run.
 */
public class ValidationResult {

  private final List<ValidationError> errors = new ArrayList<>();

  public void addErrors(List<ValidationError> validationErrors) {
    errors.addAll(validationErrors);
  }

  public boolean hasErrors() {
    return !errors.isEmpty();
  }

  public List<String> getErrorMessages() {
    return errors.stream().map(ValidationError::getFormattedMessage).toList();
  }
}
