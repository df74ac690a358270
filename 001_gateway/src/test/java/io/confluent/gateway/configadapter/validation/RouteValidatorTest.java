/*
 * Checks the route rules of the gateway configuration validator. Each test builds a YAML gateway
 * config through TwoDomains, which defines streaming domains a and b and the secret store creds,
 * and turns it into a list of error messages. The messages are then matched in order against
 * expected fragments. Most tests pack several routes into one config, and a route that should pass
 * is simply left out of the expected list, so the count check in assertErrors also proves it
 * raised nothing. The last test builds a Gateway with repeated names by hand and runs only the
 * secret store and streaming domain validators.
 */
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

    /**
     * A well-formed swap leg for domain a that names the existing store creds and uses PLAIN. The
     * client-auth tests reuse it, which leaves domain b without a clusterAuth entry.
     */
    private static final String SWAP_A = "clusterAuth: {a: {auth: SWAP, secretStore: creds, sasl: {mechanism: PLAIN}}}";

    /**
     * Wraps a legacy swapConfig body in a route-level security section with auth SWAP. For
     * example, swap("") yields "security: {auth: SWAP, swapConfig: {}}", which the route "empty"
     * expects to be reported as missing.
     */
    private static String swap(String config) {
        return "security: {auth: SWAP, swapConfig: {" + config + "}}";
    }

    /** One error per fragment, in order. */
    private static void assertErrors(List<String> errors, String... fragments) {
        // The count is checked first, with the whole list as a lazily built message, so an extra
        // or missing error prints every message. The loop then matches by position, so expected
        // fragments must follow route order and the validator's check order within a route.
        assertEquals(fragments.length, errors.size(), errors::toString);
        for (int i = 0; i < fragments.length; i++) {
            // The check uses contains rather than equals, so a fragment may be any part of a
            // longer message.
            assertTrue(errors.get(i).contains(fragments[i]), errors.get(i) + " lacks " + fragments[i]);
        }
    }

    @Test
    void unknownStreamingDomainIsOneErrorWithNoBootstrapServerCheck() {
        // Both routes name the unknown domain c with a bootstrapServerId of x. Only one message
        // per route is expected, so no bootstrap server error follows once the domain is unknown.
        // Route d's binding of a to a-1 raises nothing.
        assertErrors(errors(route("s", "streamingDomain: {name: c, bootstrapServerId: x}")
                        + route("d", "streamingDomains: [{name: a, bootstrapServerId: a-1}, {name: c, bootstrapServerId: x}]", ROUTING)),
                "Route:s: Streaming domain 'c' does not exist", "Route:d: Streaming domain 'c' does not exist");
    }

    @Test
    void routingRulesAreRequiredOnDynamicRoutesAndRejectedOnStaticOnes() {
        // The static route's rules name an unknown domain, but only the mode error is reported.
        assertErrors(errors(route("s", A, "rules: {routing: {coordination: {group: z}}}") + route("d", BOTH)),
                "Route:s: rules are only supported on a dynamic route", "Route:d: rules.routing is required for a dynamic route");
    }

    @Test
    void routingRulesMayNameOnlyBoundDomainsAndASharedPinErrsOnce() {
        // Route d binds only domain a. Group and telemetry both name b, yet only the group key is
        // reported. Condition 0 and producerId name a and pass, while condition 1 and default name
        // c, which gives three errors in key order.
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
        // Route "rules" puts fencing rules on a static route without fence and is expected to
        // raise nothing. Only the route carrying both keys errs.
        assertErrors(errors(route("both", A, "fence: {scope: ALL}", fencing) + route("rules", A, fencing)),
                "Route:both: fence and rules.fencing are mutually exclusive");
    }

    @Test
    void hostStrategyNeedsAKeystoreAndTheNodeIdPlaceholderAndPortPatternsNoPort() {
        // Route h1 has no keystore and writes ${nodeId}, so it gets two errors, keystore first.
        // Route h2 fixes both and passes. Route p gives no type and puts :9092 in its pattern.
        assertErrors(errors(route("h1", A, "brokerIdentificationStrategy: {type: HOST, pattern: '${nodeId}-broker'}")
                        + route("h2", A, "brokerIdentificationStrategy: {type: HOST, pattern: '$(nodeId)-broker'}",
                                "security: {ssl: {keystore: {location: /k.p12}}}")
                        + route("p", A, "brokerIdentificationStrategy: {pattern: 'broker-$(nodeId):9092'}")),
                "Route:h1: SSL keystore must be defined", "Route:h1: Broker identification pattern must contain $(nodeId)",
                "Route:p: Broker identification pattern must not contain a port");
    }

    @Test
    void legacySwapConfigLegDecidesTheSecretStoreRule() {
        // Each sasl or none case carries "clientAuth: {}", which keeps the missing-clientAuth
        // error out of the list. Route "nullstore" shows that a YAML null secretStore counts as
        // absent rather than as an unknown name.
        assertErrors(errors(route("empty", A, swap(""))
                        // A malformed leg skips the secret store check: 'nope' goes unreported.
                        + route("bare", A, swap("clusterAuth: {none: ~}, secretStore: nope, clientAuth: {}"))
                        + route("none", A, swap("clusterAuth: {none: {}}, secretStore: creds, clientAuth: {}"))
                        + route("nostore", A, swap("clusterAuth: {sasl: {}}, clientAuth: {}"))
                        + route("unknown", A, swap("clusterAuth: {sasl: {}}, secretStore: nope, clientAuth: {}"))
                        + route("nullstore", A, swap("clusterAuth: {sasl: {}}, secretStore: ~, clientAuth: {}"))),
                "Route:empty: Swap config is required", "Route:bare: swapConfig.clusterAuth must specify 'sasl' or 'none'",
                "Route:none: Secret store should not be specified", "Route:nostore: Secret store reference is required",
                "Route:unknown: Secret store does not exist for route security: nope",
                "Route:nullstore: Secret store reference is required");
    }

    @Test
    void legacySwapConfigClientAuthChecks() {
        // A sasl leg with a valid store, so each route below differs only in its clientAuth.
        String sasl = "clusterAuth: {sasl: {}}, secretStore: creds";
        // Route "scram" expects two errors, the missing secret store first and then the
        // alterScramCredentials requirement. Its none leg needs no store.
        assertErrors(errors(route("noclient", A, swap(sasl)) + route("mtls", A, swap(sasl + ", clientAuth: {ssl: {}}"))
                        + route("store", A, swap(sasl + ", clientAuth: {sasl: {mechanism: SCRAM-SHA-512, scram: {secretStore: nope}}}"))
                        + route("scram", A, swap("clusterAuth: {none: {}}, clientAuth: {sasl: {mechanism: SCRAM-SHA-256,"
                                + " scram: {alterScramCredentials: true, admin: {username: u, password: ''}}}}"))),
                "Route:noclient: clientAuth should be configured", "Route:mtls: route:mtls should have security.ssl",
                "Route:store: Secret store does not exist for clientAuth.sasl.scram: nope",
                "Route:scram: clientAuth.sasl.scram.secretStore is required", "Route:scram: clientAuth.sasl.scram.alterScramCredentials requires");
    }

    @Test
    void clusterAuthLegsMustBeWellFormed() {
        // The PLAIN clientAuth with handler and JAAS file raises nothing, so all eight errors come
        // from the legs. Leg c names an unknown domain and its own checks still run afterwards,
        // which gives three more messages.
        assertErrors(errors(route("d", BOTH, ROUTING, "security: {clientAuth: {sasl: {mechanism: PLAIN, callbackHandlerClass: x,"
                        + " jaasConfig: {file: /j}}}, clusterAuth: {a: {auth: SWAP, sasl: {mechanism: PLAIN}, none: {}, secretStore: creds},"
                        + " b: {auth: SWAP, sasl: {mechanism: SCRAM-SHA-256}}, c: {sasl: {mechanism: PLAIN}, none: {}, secretStore: creds}}}")),
                "clusterAuth[a] 'swap' must specify exactly one", "clusterAuth[a] 'swap' with 'none' uses no upstream",
                "Secret store is required for clusterAuth[b]", "clusterAuth[b] 'swap' with 'sasl' does not support the SCRAM",
                "clusterAuth references unknown streaming domain: c", "clusterAuth[c] 'none' selects swap",
                "clusterAuth[c] 'secretStore' supplies", "clusterAuth[c] 'passthrough' (the default when 'auth' is omitted) with 'sasl'");
    }

    @Test
    void clientAuthIsRequiredOnlyForABoundSwapLegAndNeverNoneOnBothSides() {
        // Route "unbound" has a swap leg for b, which this static route does not bind, so it needs
        // no clientAuth and raises nothing. Route "typed" gets only the clientAuth error, with no
        // "Swap config is required" for its absent swapConfig.
        assertErrors(errors(route("req", A, "security: {clusterAuth: {a: {auth: SWAP, none: {}}}}")
                        + route("unbound", A, "security: {clusterAuth: {b: {auth: SWAP, none: {}}}}")
                        + route("nones", A, "security: {clusterAuth: {a: {auth: SWAP, none: {}}}, clientAuth: {none: {}}}")
                        // A route-level swap with the typed model is checked as the typed model alone.
                        + route("typed", A, "security: {auth: SWAP, clusterAuth: {a: {auth: SWAP, none: {}}}}")),
                "Route:req: clientAuth is required when any clusterAuth uses auth: swap", "Route:nones: Both clientAuth and clusterAuth[a] are 'none'",
                "Route:typed: clientAuth is required when any clusterAuth uses auth: swap");
    }

    @Test
    void clientAuthMustFitThePassthroughLegsAndOauthNeedsItsSettings() {
        // SWAP_A swaps only domain a, so b stays passthrough and the client must fit it. Route
        // "scram" reports both the mechanism and the unknown store. Route "oauth" reports the
        // missing oauth settings and then the missing jaasConfig.
        assertErrors(errors(route("mtls", BOTH, ROUTING, "security: {" + SWAP_A + ", clientAuth: {ssl: {principalMappingRules: DEFAULT}}}")
                        + route("scram", BOTH, ROUTING, "security: {" + SWAP_A + ", clientAuth: {sasl: {mechanism: SCRAM-SHA-256, scram: {secretStore: nope}}}}")
                        // Every leg swaps, so a SCRAM client is fine.
                        + route("allswap", BOTH, ROUTING, "security: {clusterAuth: {a: {auth: SWAP, none: {}}, b: {auth: SWAP, none: {}}},"
                                + " clientAuth: {sasl: {mechanism: SCRAM-SHA-256, scram: {secretStore: creds}}}}")
                        + route("oauth", BOTH, ROUTING, "security: {" + SWAP_A + ", clientAuth: {sasl: {mechanism: OAUTHBEARER, callbackHandlerClass: x}}}")),
                "Route:mtls: clientAuth 'ssl' (mTLS) cannot be used", "Route:scram: clientAuth 'sasl' with the SCRAM mechanism is not supported",
                "Route:scram: Secret store does not exist for clientAuth.sasl.scram: nope",
                "Route:oauth: clientAuth.sasl.oauth is required", "Route:oauth: clientAuth.sasl.jaasConfig is required");
    }

    @Test
    void everyRepeatedSecretStoreAndStreamingDomainNameIsReported() {
        // The parsed config holds store creds and domains a and b. The constructor call below
        // reuses every other field.
        Gateway g = TwoDomains.gateway(route("r", A));
        var store = g.secretStores().get(0);
        var a = g.streamingDomains().get(0);
        // Store creds appears three times and domain a twice. Two store errors and one domain
        // error are expected, so every repeat after the first is reported, not each distinct name
        // once.
        Gateway repeated = new Gateway(g.name(), g.admin(), List.of(store, store, store), List.of(a, g.streamingDomains().get(1), a),
                g.routes(), g.policies(), g.advancedSettings(), g.configId());
        // Only these two validators run, so route r adds no route errors, and each message carries
        // the "[ERROR] " prefix.
        var validator = new GatewayConfigurationValidator(List.of(new SecretStoreValidator(), new StreamingDomainValidator()));
        assertEquals(List.of("[ERROR] Duplicate secret store name: creds", "[ERROR] Duplicate secret store name: creds",
                "[ERROR] Duplicate streaming domain name: a"), validator.validate(repeated).getErrorMessages());
    }
}
