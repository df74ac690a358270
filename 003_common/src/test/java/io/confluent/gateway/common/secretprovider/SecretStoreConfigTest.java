/*
 * Checks secret store config parsing with Jackson's YAMLMapper: provider type selection, the keys
 * an AWS config produces, rejection of a provider type it does not map, and a required name.
 */
package io.confluent.gateway.common.secretprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.common.secretprovider.aws.AwsProviderConfig;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SecretStoreConfigTest {

  private final YAMLMapper mapper = new YAMLMapper();

  @Test
  void providerTypeSelectsTheConfigOnlySetMappedFieldsBecomeKeysAndANameIsRequired() throws Exception {
    var store = mapper.readValue("{name: s, provider: {type: AWS, config: {region: r, separator: /}}}", SecretStoreConfig.class);
    // Only aws.region and use.json appear. The separator given in the YAML adds no key, and
    // use.json is present as false though never set.
    assertEquals(Map.of("aws.region", "r", "use.json", "false"), ((AwsProviderConfig) store.provider()).config().toMap());
    // Type Gcp fails Jackson's mapping, so ProviderConfig has no subtype for it.
    assertThrows(JsonMappingException.class, () -> mapper.readValue("{type: Gcp, config: {}}", ProviderConfig.class));
    // A blank name counts as missing.
    assertThrows(GatewayConfigParseException.class, () -> SecretStoreConfig.fromName(" "));
  }
}
