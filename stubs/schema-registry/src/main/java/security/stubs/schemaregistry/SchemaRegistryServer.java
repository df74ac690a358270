// Stand-in schema registry: an in-memory HTTP server answering the stand-in client's requests.
package security.stubs.schemaregistry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.json.JsonSchemaProvider;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Requests (JSON bodies {"schemaType": "AVRO"|"JSON"|"PROTOBUF", "schema": text}):
 * <ul>
 *   <li>POST /subjects/{subject}/versions - register, answers {"id", "guid"} (422 for a bad schema)</li>
 *   <li>POST /subjects/{subject} - look up, answers {"id", "guid", "schemaType", "schema"} or 404</li>
 *   <li>GET /schemas/ids/{id}, GET /schemas/guids/{guid} - answers {"schemaType", "schema"} or 404</li>
 *   <li>POST /associations/{topic}/{key|value} with {"subject"} - associate; GET answers {"subject"} or 404</li>
 * </ul>
 * Ids and GUIDs are global: the same schema text gets the same id under every subject.
 */
public final class SchemaRegistryServer implements AutoCloseable {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final Map<String, SchemaProvider> PROVIDERS = new HashMap<>();

  static {
    Stream.of(new AvroSchemaProvider(), new JsonSchemaProvider(), new ProtobufSchemaProvider())
        .forEach(p -> PROVIDERS.put(p.schemaType(), p));
  }

  private record Stored(int id, String guid, String type, String schema) {
  }

  private final HttpServer server;
  /**
   * State lives only in memory and is lost when the process ends, unlike Schema Registry, which
   * keeps it in a Kafka topic.
   */
  private final List<Stored> schemas = new ArrayList<>();
  private final Map<String, Map<String, Stored>> subjects = new HashMap<>();
  private final Map<String, String> associations = new HashMap<>();

  private SchemaRegistryServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/", this::handle);
  }

  /** Starts a registry on the port (0 for any free one). */
  public static SchemaRegistryServer start(int port) throws IOException {
    SchemaRegistryServer registry = new SchemaRegistryServer(port);
    registry.server.start();
    return registry;
  }

  /** Usage: SchemaRegistryServer PORT */
  public static void main(String[] args) throws IOException {
    SchemaRegistryServer registry = start(Integer.parseInt(args[0]));
    System.out.println("Schema registry listening on " + registry.url());
  }

  public String url() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  /** Registers the schema under the subject and returns its id. */
  public synchronized int register(String subject, String schemaType, String schema) {
    // Registration does no compatibility check, unlike Schema Registry, which answers 409 for a
    // schema incompatible with the subject's earlier versions under its compatibility level.
    ParsedSchema parsed = provider(schemaType).parseSchema(schema);
    String key = schemaType + "\0" + parsed.canonicalString();
    Stored stored = schemas.stream().filter(s -> (s.type + "\0" + s.schema).equals(key)).findFirst()
        .orElseGet(() -> {
          Stored s = new Stored(schemas.size() + 1, UUID.randomUUID().toString(), schemaType, parsed.canonicalString());
          schemas.add(s);
          return s;
        });
    // No version numbers are kept per subject, unlike Schema Registry, which numbers each new
    // schema under a subject from 1.
    subjects.computeIfAbsent(subject, k -> new HashMap<>()).put(key, stored);
    return stored.id;
  }

  /** Associates the subject with the topic's keys or values. */
  public synchronized void associate(String topic, boolean isKey, String subject) {
    associations.put(topic + (isKey ? "/key" : "/value"), subject);
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String[] path = Arrays.stream(exchange.getRequestURI().getRawPath().split("/"))
          .filter(s -> !s.isEmpty()).map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new);
      boolean post = exchange.getRequestMethod().equals("POST");
      JsonNode body = post ? MAPPER.readTree(exchange.getRequestBody().readAllBytes()) : null;
      Object answer;
      try {
        answer = answer(post, path, body);
      } catch (IllegalArgumentException e) {
        answer = error(422, 42201, e.getMessage());
      }
      int status = answer instanceof ErrorAnswer err ? err.status : 200;
      byte[] bytes = MAPPER.writeValueAsBytes(answer instanceof ErrorAnswer err ? err.body : answer);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
  }

  private record ErrorAnswer(int status, ObjectNode body) {
  }

  private static ErrorAnswer error(int status, int code, String message) {
    return new ErrorAnswer(status, MAPPER.createObjectNode().put("error_code", code).put("message", message));
  }

  private synchronized Object answer(boolean post, String[] path, JsonNode body) {
    String route = (post ? "POST " : "GET ") + (path.length > 0 ? path[0] : "") + "/" + path.length;
    switch (route) {
      case "POST subjects/3":
        if (path[2].equals("versions")) {
          int id = register(path[1], type(body), body.path("schema").asText());
          return MAPPER.createObjectNode().put("id", id).put("guid", schemas.get(id - 1).guid);
        }
        break;
      case "POST subjects/2": {
        Map<String, Stored> versions = subjects.get(path[1]);
        if (versions == null) {
          return error(404, 40401, "Subject '" + path[1] + "' not found.");
        }
        String type = type(body);
        Stored stored = versions.get(type + "\0" + provider(type).parseSchema(body.path("schema").asText()).canonicalString());
        // This answer lacks the subject and version fields that Schema Registry's lookup returns.
        return stored == null ? error(404, 40403, "Schema not found under subject '" + path[1] + "'.")
            : schema(stored).put("id", stored.id).put("guid", stored.guid);
      }
      case "GET schemas/3": {
        Stored stored = schemas.stream()
            .filter(s -> path[1].equals("ids") ? String.valueOf(s.id).equals(path[2]) : s.guid.equals(path[2]))
            .findFirst().orElse(null);
        return stored == null ? error(404, 40403, "Schema " + path[2] + " not found.") : schema(stored);
      }
      case "POST associations/3":
        associate(path[1], path[2].equals("key"), body.path("subject").asText());
        return MAPPER.createObjectNode();
      case "GET associations/3": {
        String subject = associations.get(path[1] + "/" + path[2]);
        return subject == null ? error(404, 40401, "No subject associated with " + path[1] + "/" + path[2] + ".")
            : MAPPER.createObjectNode().put("subject", subject);
      }
      default:
        break;
    }
    return error(404, 404, "Not found.");
  }

  private static String type(JsonNode body) {
    return body.path("schemaType").asText("AVRO");
  }

  private static SchemaProvider provider(String type) {
    SchemaProvider provider = PROVIDERS.get(type);
    if (provider == null) {
      throw new IllegalArgumentException("Unknown schema type " + type);
    }
    return provider;
  }

  private static ObjectNode schema(Stored stored) {
    return MAPPER.createObjectNode().put("schemaType", stored.type).put("schema", stored.schema);
  }
}
