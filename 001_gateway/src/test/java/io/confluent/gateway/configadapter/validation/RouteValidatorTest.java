package io.confluent.gateway.configadapter.validation;

import static io.confluent.gateway.configadapter.validation.TwoDomains.A;
import static io.confluent.gateway.configadapter.validation.TwoDomains.BOTH;
import static io.confluent.gateway.configadapter.validation.TwoDomains.ROUTING;
import static io.confluent.gateway.configadapter.validation.TwoDomains.errors;
import static io.confluent.gateway.configadapter.validation.TwoDomains.route;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.gateway.config.Gateway;

import java.util.List;

import org.junit.jupiter.api.Test;

class RouteValidatorTest {

    private static final String SWAP_A = "clusterAuth: {a: {auth: SWAP, secretStore: creds, sasl: {mechanism: PLAIN}}}";

    /** Exactly one error per fragment, in order, each containing its fragment. */
    private static void assertErrors(List<String> errors, String... fragments) {
        assertEquals(fragments.length, errors.size(), errors::toString);
        for (int i = 0; i < fragments.length; i++) {
            assertTrue(errors.get(i).contains(fragments[i]), errors.get(i) + " lacks " + fragments[i]);
        }
    }

    @Test
    void unknownStreamingDomainIsOneErrorWithNoBootstrapServerCheck() {
        assertErrors(errors(route("s", "streamingDomain: {name: c, bootstrapServerId: x}")
                        + route("d", "streamingDomains: [{name: a, bootstrapServerId: a-1}, {name: c, bootstrapServerId: x}]", ROUTING)),
                "Route:s: Streaming domain 'c' does not exist", "Route:d: Streaming domain 'c' does not exist");
    }

    @Test
    void routingRulesAreRequiredOnDynamicRoutesAndRejectedOnStaticOnes() {
        // The static route's rules name an unknown domain, but only the mode error is reported.
        assertErrors(errors(route("s", A, "rules: {routing: {coordination: {group: z}}}") + route("d", BOTH)),
                "Route:s: rules are only supported on a dynamic route (mode=DYNAMIC): s",
                "Route:d: rules.routing is required for a dynamic route (mode=DYNAMIC): d");
    }

    @Test
    void routingRulesMayNameOnlyBoundDomainsAndASharedPinErrsOnce() {
        assertErrors(errors(route("d", "streamingDomains: [{name: a, bootstrapServerId: a-1}]",
                        "rules: {routing: {coordination: {group: b, telemetry: b, producerId: a},"
                                + " conditions: [{topics: [t], streamingDomain: a}, {topics: [u], streamingDomain: c}], default: c}}")),
                "[a] do not contain rules.routing.coordination.group streaming domain 'b'",
                "[a] do not contain rules.routing.conditions[1].streamingDomain streaming domain 'c'",
                "[a] do not contain rules.routing.default streaming domain 'c'");
    }

    @Test
    void fenceAndFencingRulesAreMutuallyExclusive() {
        String fencing = "rules: {fencing: [{trafficType: PRODUCE, topics: [t], blocked: true}]}";
        assertErrors(errors(route("both", A, "fence: {scope: ALL}", fencing) + route("rules", A, fencing)),
                "Route:both: fence and rules.fencing are mutually exclusive");
    }

    @Test
    void hostStrategyNeedsAKeystoreAndTheNodeIdPlaceholderAndPortPatternsNoPort() {
        assertErrors(errors(route("h1", A, "brokerIdentificationStrategy: {type: HOST, pattern: '${nodeId}-broker'}")
                        + route("h2", A, "brokerIdentificationStrategy: {type: HOST, pattern: '$(nodeId)-broker'}",
                                "security: {ssl: {keystore: {location: /k.p12}}}")
                        + route("p", A, "brokerIdentificationStrategy: {pattern: 'broker-$(nodeId):9092'}")),
                "Route:h1: SSL keystore must be defined for host identification strategy.",
                "Route:h1: Broker identification pattern must contain $(nodeId) for host strategy.",
                "Route:p: Broker identification pattern must not contain a port specifier for port strategy.");
    }

    @Test
    void legacySwapConfigLegDecidesTheSecretStoreRule() {
        assertErrors(errors(route("empty", A, "security: {auth: SWAP, swapConfig: {}}")
                        // A malformed leg skips the secret store check: 'nope' goes unreported.
                        + route("bare", A, "security: {auth: SWAP, swapConfig: {clusterAuth: {none: ~}, secretStore: nope, clientAuth: {}}}")
                        + route("none", A, "security: {auth: SWAP, swapConfig: {clusterAuth: {none: {}}, secretStore: creds, clientAuth: {}}}")
                        + route("nostore", A, "security: {auth: SWAP, swapConfig: {clusterAuth: {sasl: {}}, clientAuth: {}}}")
                        + route("unknown", A, "security: {auth: SWAP, swapConfig: {clusterAuth: {sasl: {}}, secretStore: nope, clientAuth: {}}}")),
                "Route:empty: Swap config is required for route security: empty",
                "Route:bare: swapConfig.clusterAuth must specify 'sasl' or 'none'",
                "Route:none: Secret store should not be specified for route with NONE cluster auth",
                "Route:nostore: Secret store reference is required in swap config for route: nostore",
                "Route:unknown: Secret store does not exist for route security: nope");
    }

    @Test
    void legacySwapConfigClientAuthChecks() {
        String sasl = "security: {auth: SWAP, swapConfig: {clusterAuth: {sasl: {}}, secretStore: creds";
        assertErrors(errors(route("noclient", A, sasl + "}}")
                        + route("mtls", A, sasl + ", clientAuth: {ssl: {}}}}")
                        + route("store", A, sasl + ", clientAuth: {sasl: {mechanism: SCRAM-SHA-512, scram: {secretStore: nope}}}}}")
                        + route("scram", A, "security: {auth: SWAP, swapConfig: {clusterAuth: {none: {}}, clientAuth: {sasl:"
                                + " {mechanism: SCRAM-SHA-256, scram: {alterScramCredentials: true, admin: {username: u, password: ''}}}}}}")),
                "Route:noclient: clientAuth should be configured for auth swap for route: noclient",
                "Route:mtls: route:mtls should have security.ssl configured for ssl auth swap.",
                "Route:store: Secret store does not exist for clientAuth.sasl.scram: nope",
                "Route:scram: clientAuth.sasl.scram.secretStore is required for SCRAM clientAuth with a NONE clusterAuth",
                "Route:scram: clientAuth.sasl.scram.alterScramCredentials requires clientAuth.sasl.scram.admin");
    }

    @Test
    void clusterAuthLegsMustBeWellFormed() {
        assertErrors(errors(route("d", BOTH, ROUTING, "security: {clientAuth: {sasl: {mechanism: PLAIN, callbackHandlerClass: x,"
                        + " jaasConfig: {file: /j}}}, clusterAuth: {a: {auth: SWAP, sasl: {mechanism: PLAIN}, none: {}, secretStore: creds},"
                        + " b: {auth: SWAP, sasl: {mechanism: SCRAM-SHA-256}}, c: {sasl: {mechanism: PLAIN}, none: {}, secretStore: creds}}}")),
                "clusterAuth[a] 'swap' must specify exactly one upstream target",
                "clusterAuth[a] 'swap' with 'none' uses no upstream credentials; remove the 'secretStore'.",
                "Secret store is required for clusterAuth[b]",
                "clusterAuth[b] 'swap' with 'sasl' does not support the SCRAM mechanism",
                "clusterAuth references unknown streaming domain: c",
                "clusterAuth[c] 'none' selects swap to no upstream authentication",
                "clusterAuth[c] 'secretStore' supplies the gateway's own upstream credentials",
                "clusterAuth[c] 'passthrough' (the default when 'auth' is omitted) with 'sasl' supports only the OAUTHBEARER mechanism, not 'PLAIN'");
    }

    @Test
    void clientAuthIsRequiredOnlyForABoundSwapLegAndNeverNoneOnBothSides() {
        assertErrors(errors(route("req", A, "security: {clusterAuth: {a: {auth: SWAP, none: {}}}}")
                        + route("unbound", A, "security: {clusterAuth: {b: {auth: SWAP, none: {}}}}")
                        + route("nones", A, "security: {clusterAuth: {a: {auth: SWAP, none: {}}}, clientAuth: {none: {}}}")),
                "Route:req: clientAuth is required when any clusterAuth uses auth: swap for route: req",
                "Route:nones: Both clientAuth and clusterAuth[a] are 'none'; use passthrough instead for route: nones");
    }

    @Test
    void clientAuthMustFitThePassthroughLegsAndOauthNeedsItsSettings() {
        assertErrors(errors(route("mtls", BOTH, ROUTING, "security: {" + SWAP_A + ", clientAuth: {ssl: {principalMappingRules: DEFAULT}}}")
                        + route("scram", BOTH, ROUTING, "security: {" + SWAP_A + ", clientAuth: {sasl: {mechanism: SCRAM-SHA-256, scram: {secretStore: nope}}}}")
                        // Every leg swaps, so a SCRAM client is fine.
                        + route("allswap", BOTH, ROUTING, "security: {clusterAuth: {a: {auth: SWAP, none: {}}, b: {auth: SWAP, none: {}}},"
                                + " clientAuth: {sasl: {mechanism: SCRAM-SHA-256, scram: {secretStore: creds}}}}")
                        + route("oauth", BOTH, ROUTING, "security: {" + SWAP_A + ", clientAuth: {sasl: {mechanism: OAUTHBEARER, callbackHandlerClass: x}}}")),
                "Route:mtls: clientAuth 'ssl' (mTLS) cannot be used on route: mtls because it has a passthrough leg",
                "Route:scram: clientAuth 'sasl' with the SCRAM mechanism is not supported on dynamic route: scram",
                "Route:scram: Secret store does not exist for clientAuth.sasl.scram: nope",
                "Route:oauth: clientAuth.sasl.oauth is required for the OAUTHBEARER mechanism",
                "Route:oauth: clientAuth.sasl.jaasConfig is required for the OAUTHBEARER mechanism");
    }

    @Test
    void everyRepeatedSecretStoreAndStreamingDomainNameIsReported() {
        Gateway g = TwoDomains.gateway(route("r", A));
        Gateway repeated = new Gateway(g.name(), g.admin(), List.of(g.secretStores().get(0), g.secretStores().get(0), g.secretStores().get(0)),
                List.of(g.streamingDomains().get(0), g.streamingDomains().get(1), g.streamingDomains().get(0)),
                g.routes(), g.policies(), g.advancedSettings(), g.configId());
        var validator = new GatewayConfigurationValidator(List.of(new SecretStoreValidator(), new StreamingDomainValidator()));
        assertEquals(List.of("[ERROR] Duplicate secret store name: creds", "[ERROR] Duplicate secret store name: creds",
                "[ERROR] Duplicate streaming domain name: a"), validator.validate(repeated).getErrorMessages());
    }
}
