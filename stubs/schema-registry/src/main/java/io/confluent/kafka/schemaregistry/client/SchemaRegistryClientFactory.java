// Stand-in for the schema-registry client factory.
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.RestService;

import java.util.List;
import java.util.Map;

public final class SchemaRegistryClientFactory {

  private SchemaRegistryClientFactory() {
  }

  /**
   * A client for the registries at the given URLs, keeping up to cacheCapacity answers. The client
   * configs (retries, auth) are not read: the client sends each request once, with httpHeaders.
   */
  public static SchemaRegistryClient newClient(List<String> baseUrls, int cacheCapacity,
      List<SchemaProvider> providers, Map<String, ?> configs, Map<String, String> httpHeaders) {
    return new SchemaRegistryClient(new RestService(baseUrls, httpHeaders), cacheCapacity, providers);
  }
}
