// Stand-in for the schema-registry client: looks schemas up over HTTP and caches the answers.
package io.confluent.kafka.schemaregistry.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A concrete class in this stub, while in the library SchemaRegistryClient is an interface,
 * implemented by CachedSchemaRegistryClient.
 */
public class SchemaRegistryClient {

  private final RestService restService;
  private final Map<String, SchemaProvider> providers = new HashMap<>();
  private final Map<String, Object> cache;

  SchemaRegistryClient(RestService restService, int cacheCapacity, List<SchemaProvider> providers) {
    this.restService = restService;
    providers.forEach(p -> this.providers.put(p.schemaType(), p));
    this.cache = new LinkedHashMap<>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
        return size() > cacheCapacity;
      }
    };
  }

  /** The schema with this id; the subject is the one the id is read for and may be null. */
  public ParsedSchema getSchemaBySubjectAndId(String subject, int id) throws IOException, RestClientException {
    // The subject is ignored here and the schema is fetched by id alone, while the library's
    // client passes the subject along with the id lookup.
    return cached("id:" + id, () -> parse(restService.request("GET", "/schemas/ids/" + id, null)));
  }

  public ParsedSchema getSchemaByGuid(String guid, String format) throws IOException, RestClientException {
    // The format is ignored here, while the library's client sends it with the GUID lookup.
    return cached("guid:" + guid, () -> parse(restService.request("GET", "/schemas/guids/" + encode(guid), null)));
  }

  /** The id of this schema under the subject; 404 when it is not registered there. */
  public int getId(String subject, ParsedSchema schema) throws IOException, RestClientException {
    return lookup(subject, schema).get("id").asInt();
  }

  /** The GUID of this schema under the subject; 404 when it is not registered there. */
  public String getGuid(String subject, ParsedSchema schema) throws IOException, RestClientException {
    return lookup(subject, schema).get("guid").asText();
  }

  /** The subject associated with the topic's keys or values, or null when there is none. */
  public String getAssociatedSubject(String topic, boolean isKey) throws IOException, RestClientException {
    try {
      return restService.request("GET", "/associations/" + encode(topic) + (isKey ? "/key" : "/value"), null)
          .get("subject").asText();
    } catch (RestClientException e) {
      if (e.getStatus() == 404) {
        return null;
      }
      throw e;
    }
  }

  private JsonNode lookup(String subject, ParsedSchema schema) throws IOException, RestClientException {
    ObjectNode body = JsonNodeFactory.instance.objectNode()
        .put("schemaType", schema.schemaType())
        .put("schema", schema.canonicalString());
    return cached("subject:" + subject + "\0" + body,
        () -> restService.request("POST", "/subjects/" + encode(subject), body));
  }

  private ParsedSchema parse(JsonNode answer) {
    String type = answer.path("schemaType").asText("AVRO");
    SchemaProvider provider = providers.get(type);
    if (provider == null) {
      throw new IllegalStateException("No provider for schema type " + type);
    }
    return provider.parseSchema(answer.get("schema").asText());
  }

  private static String encode(String segment) {
    return URLEncoder.encode(segment, StandardCharsets.UTF_8);
  }

  private interface Loader<T> {
    T load() throws IOException, RestClientException;
  }

  @SuppressWarnings("unchecked")
  private <T> T cached(String key, Loader<T> loader) throws IOException, RestClientException {
    synchronized (cache) {
      Object hit = cache.get(key);
      if (hit != null) {
        return (T) hit;
      }
    }
    T value = loader.load();
    synchronized (cache) {
      cache.put(key, value);
    }
    return value;
  }
}
