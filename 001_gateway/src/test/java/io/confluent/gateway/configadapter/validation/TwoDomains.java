package io.confluent.gateway.configadapter.validation;

import io.confluent.gateway.config.Gateway;
import io.confluent.gateway.config.GatewayConfigParser;

import java.util.List;

/** Gateway configs over two streaming domains (a: port ranges, b: none) and one secret store. */
public final class TwoDomains {

    /** Binds domain a to a static route. */
    public static final String A = "streamingDomain: {name: a, bootstrapServerId: a-1}";
    /** Binds both domains to a dynamic route. */
    public static final String BOTH = "streamingDomains: [{name: a, bootstrapServerId: a-1}, {name: b, bootstrapServerId: b-1}]";
    /** The least routing a dynamic route needs. */
    public static final String ROUTING = "rules: {routing: {coordination: {group: a}}}";

    private static final String HEADER = """
            gateway:
              secretStores:
                - name: creds
                  provider: {type: File, config: {path: /tmp}}
              streamingDomains:
                - name: a
                  kafkaCluster:
                    bootstrapServers: [{id: a-1, endpoint: "a:9092"}]
                    nodeIdRanges: [{name: n, start: 0, end: 2}]
                - name: b
                  kafkaCluster:
                    bootstrapServers: [{id: b-1, endpoint: "b:9092", ssl: {ignoreTrust: true}}]
              routes:
            """;

    private TwoDomains() {
    }

    /** One route item; binding and each line are route keys in YAML flow style. */
    public static String route(String name, String binding, String... lines) {
        StringBuilder route = new StringBuilder("    - name: " + name + "\n      endpoint: localhost:19092\n      " + binding + "\n");
        for (String line : lines) {
            route.append("      ").append(line).append('\n');
        }
        return route.toString();
    }

    /** routes: the route list items, indented by four spaces; may be followed by other gateway keys. */
    public static Gateway gateway(String routes) {
        return new GatewayConfigParser().parse(HEADER + routes).gateway();
    }

    /** The messages of every validation error of the config. */
    public static List<String> errors(String routes) {
        return new GatewayConfigurationValidator().validate(gateway(routes)).getErrorMessages();
    }
}
