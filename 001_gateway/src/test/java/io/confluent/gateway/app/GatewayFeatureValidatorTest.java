package io.confluent.gateway.app;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.confluent.gateway.config.GatewayConfigParser;
import io.confluent.gateway.config.GatewayConfiguration;
import io.confluent.license.InvalidLicenseException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class GatewayFeatureValidatorTest {

    private static final String GOVERNANCE = """
              policies:
                dataGovernance:
                  schemaRegistryUrls: [http://localhost:8081]
                  key: {enabled: false}
                  value: {enabled: %s}
                  topics: [%s]
            """;

    private static GatewayConfiguration config(int routes, String tail) {
        // One on-premise and one cloud bootstrap server, the latter with a protocol prefix.
        return new GatewayConfigParser().parse(TestConfigs.gateway("c", routes).replace("            endpoint: localhost:9092",
                "            endpoint: localhost:9092\n          - id: cloud\n            endpoint: SASL_SSL://pkc-1.confluent.cloud:9092") + tail);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "true  | false | Cloud add-on license not present. Found confluent cloud endpoints: pkc-1.confluent.cloud:9092",
        "false | true  | CPC license is expired or missing. Found on-premise endpoints: localhost:9092",
        "true  | true  |"})
    void eachKindOfEndpointNeedsItsRoutingEntitlement(boolean onPremise, boolean cloud, String error) {
        GatewayFeatures features = GatewayFeatures.builder().onPremiseRoutingEnabled(onPremise).cloudRoutingEnabled(cloud).build();
        if (error == null) {
            features.ensureConfigCompatibility(config(1, ""));
        } else {
            assertEquals(error, assertThrows(InvalidLicenseException.class,
                    () -> features.ensureConfigCompatibility(config(1, ""))).getMessage());
        }
    }

    @Test
    void unlimitedRoutesAcceptAnyRouteCount() {
        GatewayFeatures features = GatewayFeatures.builder().onPremiseRoutingEnabled(true).cloudRoutingEnabled(true)
                .unlimitedRoutes().build();
        assertDoesNotThrow(() -> features.ensureConfigCompatibility(config(9, "")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"true|", "false|{name: t, key: {enabled: true}}"})
    void enabledDataGovernanceNeedsItsEntitlement(String valueAndTopics) {
        GatewayConfiguration config = config(1, GOVERNANCE.formatted((Object[]) valueAndTopics.split("\\|", -1)));
        GatewayFeatures.GatewayFeaturesBuilder features = GatewayFeatures.builder().onPremiseRoutingEnabled(true).cloudRoutingEnabled(true);
        assertEquals("Policy 'dataGovernance' is configured but not permitted by the current license.",
                assertThrows(InvalidLicenseException.class, () -> features.build().ensureConfigCompatibility(config)).getMessage());
        features.dataGovernancePolicyEnabled(true).build().ensureConfigCompatibility(config);
    }

    @Test
    void disabledDataGovernanceNeedsNoEntitlement() {
        GatewayFeatures features = GatewayFeatures.builder().onPremiseRoutingEnabled(true).cloudRoutingEnabled(true).build();
        features.ensureConfigCompatibility(config(1, GOVERNANCE.formatted("false", "{name: t, actionOnFailure: REJECT}")));
    }
}
