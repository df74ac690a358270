package io.confluent.gateway.config.route.rules;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.common.util.FileUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Loads {@code rules.routing.conditions} from a standalone file.
 * File format: a YAML/JSON list of
 * {@code [{"topics":[...],"topicPatterns":[...],"streamingDomain":"..."},...]}.
 *
 * <p>On any failure (file missing / unreadable, malformed content, no conditions) this
 * <em>fails fast</em> by throwing {@link GatewayConfigParseException}.
 */
final class ConditionsFileLoader {

  // JSON is a subset of YAML, so this parses both YAML and JSON condition files;
  // ACCEPT_CASE_INSENSITIVE_ENUMS lets enum values bind case-insensitively.
  private static final ObjectMapper MAPPER = YAMLMapper.builder()
      .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS).build();
  static {
    MAPPER.findAndRegisterModules(); // registers any Jackson modules found on the classpath
  }

  private ConditionsFileLoader() {}

  /**
   * Reads and parses the conditions file. Throws (fail-fast) on an unreadable file, malformed content
   * or an empty list.
   */
  static List<RoutingRules.Condition> load(String conditionsFile) {
    // Checked up front so a missing or unreadable path fails with a config message naming the
    // setting, rather than a bare file-system IOException.
    if (!FileUtil.isFileReadable(conditionsFile)) {
      throw new GatewayConfigParseException(
          "rules.routing.conditionsFile '" + conditionsFile + "' does not exist or is not readable");
    }
    final List<RoutingRules.Condition> conditions;
    try {
      // The whole file is read into a string first. Every element goes through the Condition
      // constructor, so a bad entry fails the load here.
      conditions = MAPPER.readValue(Files.readString(Paths.get(conditionsFile)),
          new TypeReference<List<RoutingRules.Condition>>() {});
    } catch (IOException e) {
      // Jackson parse and mapping errors are IOExceptions too, so malformed content also ends up
      // here.
      throw new GatewayConfigParseException(
          "failed to read rules.routing.conditionsFile '" + conditionsFile + "'", e);
    }
    // A document that is just a YAML null maps to null rather than a list. Both null and an empty
    // list count as "no conditions".
    if (conditions == null || conditions.isEmpty()) {
      throw new GatewayConfigParseException(
          "rules.routing.conditionsFile '" + conditionsFile + "' contains no conditions");
    }
    return conditions;
  }
}
