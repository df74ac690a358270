// Stand-in for the schema registry's parsed JSON Schema, compiled with the networknt validator.
package io.confluent.kafka.schemaregistry.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion.VersionFlag;
import com.networknt.schema.SpecVersionDetector;
import com.networknt.schema.ValidationMessage;
import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.Set;
import java.util.stream.Collectors;

public class JsonSchema implements ParsedSchema {

  static final String TYPE = "JSON";
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final JsonNode node;
  private final com.networknt.schema.JsonSchema validator;

  /**
   * Package-private in this stub, while the library's JsonSchema has a public constructor that
   * takes the schema text.
   */
  JsonSchema(String schemaString) {
    try {
      this.node = MAPPER.readTree(schemaString);
      VersionFlag version = SpecVersionDetector.detectOptionalVersion(node, false).orElse(VersionFlag.V7);
      this.validator = JsonSchemaFactory.getInstance(version).getSchema(node);
      validator.initializeValidators();
    } catch (JsonProcessingException | RuntimeException e) {
      throw new IllegalArgumentException("Invalid JSON schema: " + e.getMessage(), e);
    }
  }

  /** Returns the validation errors of a document, empty when it conforms. */
  public Set<String> validate(JsonNode document) {
    Set<ValidationMessage> errors = validator.validate(document);
    return errors.stream().map(ValidationMessage::getMessage).collect(Collectors.toSet());
  }

  @Override
  public String schemaType() {
    return TYPE;
  }

  @Override
  public String name() {
    JsonNode title = node.get("title");
    return title != null && title.isTextual() ? title.asText() : null;
  }

  @Override
  public String canonicalString() {
    return node.toString();
  }
}
