/*
 * Reports duplicate streaming domain names by walking the gateway's domains in order and keeping a
 * set of the names already seen. The returned list holds one error for each repeat.
 */
package io.confluent.gateway.configadapter.validation;

import io.confluent.gateway.config.Gateway;
import io.confluent.gateway.config.streamingdomain.StreamingDomain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates streaming domain configurations.
 */
public class StreamingDomainValidator implements ConfigurationValidator {

  @Override
  public List<ValidationError> validate(Gateway gateway) {
    List<ValidationError> errors = new ArrayList<>();

    // Check for duplicate streaming domain names
    Set<String> streamingDomainNames = new HashSet<>();
    gateway.streamingDomains().forEach(streamingDomain -> {
      // Example: for the names a, b, a, a, the third and fourth entries each add an error, so the
      // list holds two errors for a.
      if (streamingDomainNames.contains(streamingDomain.name())) {
        errors.add(new ValidationError("Duplicate streaming domain name: "
            + streamingDomain.name(), ""));
      } else {
        streamingDomainNames.add(streamingDomain.name());
      }
    });

    return errors;
  }
}
