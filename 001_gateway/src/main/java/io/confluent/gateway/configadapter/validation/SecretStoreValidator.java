/*
 * Reports duplicate secret store names by walking the gateway's stores in order and keeping a set
 * of the names seen so far. The result is empty when every name is distinct.
 */
package io.confluent.gateway.configadapter.validation;

import io.confluent.gateway.config.Gateway;
import io.confluent.gateway.config.secretstore.SecretStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates secret store configurations.
 */
public class SecretStoreValidator implements ConfigurationValidator {

  @Override
  public List<ValidationError> validate(Gateway gateway) {
    List<ValidationError> errors = new ArrayList<>();

    // Check for duplicate secret store names
    Set<String> secretStoreNames = new HashSet<>();
    gateway.secretStores().forEach(secretStore -> {
      if (secretStoreNames.contains(secretStore.name())) {
        // Only repeats add an error; the first occurrence of a name never does.
        errors.add(new ValidationError("Duplicate secret store name: " + secretStore.name(), ""));
      } else {
        secretStoreNames.add(secretStore.name());
      }
    });

    return errors;
  }
}
