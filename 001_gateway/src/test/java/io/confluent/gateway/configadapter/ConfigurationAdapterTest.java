/*
 * Translates small two-domain gateway configs into the proxy's configuration and checks the result
 * as a JSON tree. It covers the SNI gateway and its TLS, port-strategy errors, and filters for
 * swap, passthrough and extension-header security. It also covers the router built for a dynamic
 * route and the schema validation filters added by data governance. The inline YAML fragments
 * below are passed to the TwoDomains route builder.
 */
package io.confluent.gateway.configadapter;

import static io.confluent.gateway.configadapter.validation.TwoDomains.A;
import static io.confluent.gateway.configadapter.validation.TwoDomains.BOTH;
import static io.confluent.gateway.configadapter.validation.TwoDomains.route;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.config.Gateway;
import io.confluent.gateway.config.GatewayConfiguration;
import io.confluent.gateway.configadapter.validation.TwoDomains;

import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

class ConfigurationAdapterTest {

    /**
     * Binds a route to domain b, which the port-strategy test shows has no nodeIdRanges.
     */
    private static final String B = "streamingDomain: {name: b, bootstrapServerId: b-1}";
    /**
     * Host strategy: brokers are told apart by SNI name, and the pattern reaches the proxy exactly
     * as written.
     */
    private static final String SNI = "brokerIdentificationStrategy: {type: HOST, pattern: 'broker-$(nodeId).gw'}";
    private static final String KEYSTORE = "ssl: {keystore: {location: /k.p12, password: {value: pw}}}";
    private static final String PLAIN = "clientAuth: {sasl: {mechanism: PLAIN, callbackHandlerClass: x, jaasConfig: {file: /j}}}";
    private static final String HEADERS = "{sasl: {mechanism: OAUTHBEARER, extensionHeaders: {h: v}}}";

    /**
     * valueToTree turns the adapter's output into a tree that tests address by JSON pointer; a
     * missing path yields a missing node rather than an exception.
     */
    private static JsonNode translate(Gateway gateway) {
        return new ObjectMapper().valueToTree(new ConfigurationAdapter(new GatewayConfiguration(gateway)).toKroxyliciousConfiguration());
    }

    private static JsonNode translate(String routes) {
        return translate(TwoDomains.gateway(routes));
    }

    /**
     * Finds a filter definition by name and fails with that name when it is absent, so tests do
     * not depend on definition order.
     */
    private static JsonNode filter(JsonNode proxy, String name) {
        return StreamSupport.stream(proxy.path("filterDefinitions").spliterator(), false)
                .filter(f -> f.path("name").asText().equals(name)).findFirst().orElseThrow(() -> new AssertionError(name));
    }

    @Test
    void hostStrategyGivesAnSniGatewayWithTlsAndUpstreamTlsComesFromTheServer() {
        // Route on domain b with host strategy and a keystore. The gateway gets TLS from that
        // keystore, bootstrap on the first port and no node id ranges, while upstream TLS trusts
        // insecurely as b's server sets.
        JsonNode gateway = translate(route("sni", B, SNI, "security: {" + KEYSTORE + "}")).at("/virtualClusters/0");
        JsonNode sni = gateway.at("/gateways/0/sniHostIdentifiesNode");
        assertEquals("localhost:19092", sni.path("bootstrapAddress").asText());
        assertEquals("broker-$(nodeId).gw", sni.path("advertisedBrokerAddressPattern").asText());
        assertTrue(sni.path("nodeIdRanges").isMissingNode());
        assertEquals("/k.p12", gateway.at("/gateways/0/tls/key/storeFile").asText());
        assertTrue(gateway.at("/targetCluster/tls/trust/insecure").asBoolean());
    }

    @Test
    void portStrategyNeedsOneDomainWithNodeIdRanges() {
        // Domain b has no ranges, so port strategy fails for p; a dynamic route over both domains
        // must use SNI regardless.
        assertTrue(assertThrows(GatewayConfigParseException.class, () -> translate(route("p", B)))
                .getMessage().contains("does not have nodeIdRanges defined, but port strategy is used for route p"));
        assertTrue(assertThrows(GatewayConfigParseException.class, () -> translate(route("d", BOTH, TwoDomains.ROUTING)))
                .getMessage().contains("dynamic route d must use the host (SNI) strategy"));
    }

    @Test
    void legacySwapResolvesStoresOnACopyAndPassthroughCopiesItsConfig() {
        // The legacy swapConfig names the secret store at its top level; the SCRAM client settings
        // name none, so the SCRAM filter inherits it.
        Gateway gateway = TwoDomains.gateway(route("swap", A, "security: {auth: SWAP, swapConfig: {clusterAuth: {sasl: {mechanism: PLAIN}},"
                + " secretStore: creds, clientAuth: {sasl: {mechanism: SCRAM-SHA-256, scram: {alterScramCredentials: true,"
                + " admin: {username: u, password: p}}}}}}") + route("pass", A, "security: {passthroughConfig: {sasl: {mechanism: PLAIN}}}"));
        JsonNode proxy = translate(gateway);

        JsonNode swap = filter(proxy, "swap-swap-filter");
        assertEquals("AuthSwap", swap.path("type").asText());
        assertEquals("creds", swap.at("/config/secretStore/name").asText());
        // The SCRAM filter falls back to the route's secret store.
        assertEquals("creds", filter(proxy, "swap-scram-credential-filter").at("/config/secretStore/name").asText());
        assertEquals("[\"swap-swap-filter\",\"swap-scram-credential-filter\"]", proxy.at("/virtualClusters/0/filters").toString());
        // The route's own swapConfig still holds the plain name, not the resolved object, because
        // resolution works on a copy.
        assertEquals("creds", gateway.routes().get(0).security().swapConfig().get("secretStore"));

        // Passthrough config is copied into a SASL extension filter.
        assertEquals("PLAIN", filter(proxy, "pass-sasl-extension-filter").at("/config/sasl/mechanism").asText());
    }

    @Test
    void typedStaticRouteSwapsOrAddsExtensionHeadersForItsOwnDomainOnly() {
        // Typed form: clusterAuth is keyed by domain, and only the key matching the route's domain
        // counts. Route other sets only b, so it gets no filters, which leaves three definitions
        // in total.
        JsonNode proxy = translate(route("ts", A, "security: {clusterAuth: {a: {auth: SWAP, secretStore: creds, sasl: {mechanism: PLAIN}}},"
                        + " clientAuth: {sasl: {mechanism: SCRAM-SHA-256, scram: {secretStore: creds, alterScramCredentials: true,"
                        + " admin: {username: u, password: p}}}}}")
                + route("tp", A, "security: {clusterAuth: {a: " + HEADERS + "}}")
                + route("other", A, "security: {clusterAuth: {b: {auth: SWAP, none: {}}}}"));

        JsonNode swap = filter(proxy, "ts-swap-filter");
        assertEquals("creds", swap.at("/config/secretStore/name").asText());
        // The client SCRAM store name is resolved inside the swap filter as well.
        assertEquals("creds", swap.at("/config/clientAuth/sasl/scram/secretStore/name").asText());
        assertEquals("[\"ts-swap-filter\",\"ts-scram-credential-filter\"]", proxy.at("/virtualClusters/0/filters").toString());

        assertEquals("v", filter(proxy, "tp-sasl-extension-filter").at("/config/sasl/extensionHeaders/h").asText());
        assertTrue(proxy.at("/virtualClusters/2/filters").isMissingNode());
        assertEquals(3, proxy.path("filterDefinitions").size());
    }

    @Test
    void dynamicRouteGetsARouterWithPerDomainFiltersAndTheClientFilterOnlyWhenALegSwaps() {
        String legs = "security: {" + KEYSTORE + ", " + PLAIN + ", clusterAuth: {";
        JsonNode proxy = translate(route("dyn", BOTH, SNI, legs + "a: {auth: SWAP, secretStore: creds, sasl: {mechanism: PLAIN}}, b: " + HEADERS + "}}",
                        "rules: {routing: {coordination: {group: a, telemetry: a, producerId: b},"
                                + " conditions: [{topics: [t], streamingDomain: b}], default: a}}")
                + route("pass", BOTH, SNI, legs + "b: " + HEADERS + "}}", TwoDomains.ROUTING));

        // Route dyn: leg a swaps and leg b adds headers. The virtual cluster therefore targets a
        // router and carries the client authentication filter, while each router route gets its
        // own domain's filter.
        assertEquals("dyn-router", proxy.at("/virtualClusters/0/target/router").asText());
        assertEquals("[\"dyn-client-authentication-filter\"]", proxy.at("/virtualClusters/0/filters").toString());
        JsonNode router = proxy.at("/routerDefinitions/0");
        assertEquals("a_a-1_0", router.at("/routes/0/target/cluster").asText());
        assertEquals("[\"dyn-a-cluster-authentication-filter\"]", router.at("/routes/0/filters").toString());
        assertEquals("[\"dyn-b-cluster-extension-filter\"]", router.at("/routes/1/filters").toString());
        JsonNode config = router.path("config");
        // Domain names in the coordination settings become cluster names; telemetry, although set
        // to a, must not appear in the router config.
        assertEquals("a_a-1_0", config.at("/coordination/group").asText());
        assertFalse(config.path("coordination").has("telemetry"));
        assertEquals("b_b-1_1", config.at("/coordination/producerId").asText());
        assertEquals("b_b-1_1", config.at("/conditions/0/routeName").asText());
        assertEquals("a_a-1_0", config.path("defaultRouteName").asText());

        // No leg swaps: no client filter, and the unconfigured leg has no filters.
        assertTrue(proxy.at("/virtualClusters/1/filters").isMissingNode());
        assertTrue(proxy.at("/routerDefinitions/1/routes/0/filters").isMissingNode());
        // Both routes bind the same two clusters: each is defined once, b with its upstream TLS.
        assertEquals(2, proxy.path("clusterDefinitions").size());
        // The second definition belongs to b and carries its server's insecure trust.
        assertTrue(proxy.at("/clusterDefinitions/1/tls/trust/insecure").asBoolean());
    }

    @Test
    void dataGovernanceAddsProduceAndFetchValidationAfterTheRouteFiltersOnlyWhenEnabled() {
        // The fence comes first and governance second; the root key is off and the value on, while
        // topic t turns its key on.
        String routes = route("r", A, "fence: {scope: ALL}") + """
                  policies:
                    dataGovernance:
                      schemaRegistryUrls: [http://localhost:8081]
                      key: {enabled: false}
                      value: {enabled: %s}
                      topics: [{name: t, key: {enabled: true}}]
                """;
        JsonNode proxy = translate(routes.formatted("true"));
        assertEquals("[\"r-fencing-filter\",\"r-schema-validation-produce-filter\",\"r-schema-validation-fetch-filter\"]",
                proxy.at("/virtualClusters/0/filters").toString());
        JsonNode produce = filter(proxy, "r-schema-validation-produce-filter");
        assertEquals("SchemaValidationProduceRequest", produce.path("type").asText());
        // The disabled root key maps to NONE and the enabled value to SCHEMA_RULES; topic t
        // overrides only its key, so only keyValidationLevel appears for it.
        assertEquals("NONE", produce.at("/config/keyValidationLevel").asText());
        assertEquals("SCHEMA_RULES", produce.at("/config/valueValidationLevel").asText());
        assertEquals("{\"name\":\"t\",\"keyValidationLevel\":\"SCHEMA_RULES\"}", produce.at("/config/topics/0").toString());

        // With the value off and the topic's key flag replaced by actionOnFailure, nothing is
        // enabled, so only the fence filter remains.
        String disabled = routes.formatted("false").replace("key: {enabled: true}}", "actionOnFailure: REJECT}");
        assertEquals("[\"r-fencing-filter\"]", translate(disabled).at("/virtualClusters/0/filters").toString());
    }
}
