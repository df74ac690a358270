/*
 * Checks how gateway features judge a parsed config. Each endpoint kind needs its routing
 * entitlement, unlimited routes lift the route cap, and an enabled data governance policy needs
 * its own entitlement. Configs come from the shared test builder with a cloud bootstrap server
 * added.
 */
package io.confluent.gateway.app;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.confluent.gateway.config.GatewayConfigParser;
import io.confluent.gateway.config.GatewayConfiguration;
import io.confluent.license.InvalidLicenseException;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class GatewayFeatureValidatorTest {

    private static final String GOVERNANCE = """
              policies:
                dataGovernance:
                  schemaRegistryUrls: [http://localhost:8081]
                  key: {enabled: false}
                  value: {enabled: %s}
                  topics: [%s]
            """;

    /**
     * Routes still point at broker-1, yet the expected error names the cloud server, so the check
     * covers every declared bootstrap server and not only those in use.
     */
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

    @Test
    void enabledDataGovernanceNeedsItsEntitlement() {
        GatewayFeatures.GatewayFeaturesBuilder features = GatewayFeatures.builder().onPremiseRoutingEnabled(true).cloudRoutingEnabled(true);
        // Enabled at the root or only by a topic; disabled needs no entitlement.
        for (String valueAndTopic : List.of("true|", "false|{name: t, key: {enabled: true}}")) {
            // split with limit -1 keeps the empty trailing part, so 'true|' still yields two
            // format arguments.
            GatewayConfiguration config = config(1, GOVERNANCE.formatted((Object[]) valueAndTopic.split("\\|", -1)));
            assertEquals("Policy 'dataGovernance' is configured but not permitted by the current license.",
                    assertThrows(InvalidLicenseException.class, () -> features.build().ensureConfigCompatibility(config)).getMessage());
        }
        // With the value off and a topic that enables nothing, governance counts as disabled and
        // needs no entitlement.
        features.build().ensureConfigCompatibility(config(1, GOVERNANCE.formatted("false", "{name: t, actionOnFailure: REJECT}")));
        features.dataGovernancePolicyEnabled(true).build().ensureConfigCompatibility(config(1, GOVERNANCE.formatted("true", "")));
    }
}
