/*
 * Builds gateway YAML text for tests. It declares one streaming domain, local, with bootstrap
 * server broker-1 at localhost:9092 and node ids 0 to 2, and adds routes named r0, r1 and so on,
 * all bound to that server.
 */
package io.confluent.gateway.app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Small gateway configs for the tests: one Kafka cluster and static routes on it. */
final class TestConfigs {

    private TestConfigs() {
    }

    static String gateway(String configId, int routes) {
        return gateway(configId, routes, 19092, "");
    }

    /** Route i listens on firstPort + 100 * i; routeExtra is appended to each route's block. */
    static String gateway(String configId, int routes, int firstPort, String routeExtra) {
        // Each route's text is appended per iteration, so routeExtra lines must carry the
        // indentation of a route field.
        StringBuilder yaml = new StringBuilder("""
                gateway:
                  name: test
                  configId: %s
                  streamingDomains:
                    - name: local
                      kafkaCluster:
                        bootstrapServers:
                          - id: broker-1
                            endpoint: localhost:9092
                        nodeIdRanges:
                          - name: brokers
                            start: 0
                            end: 2
                  routes:
                """.formatted(configId));
        for (int i = 0; i < routes; i++) {
            // For example, with firstPort 19092 route r2 listens on localhost:19292.
            yaml.append("""
                        - name: r%d
                          endpoint: localhost:%d
                          streamingDomain:
                            name: local
                            bootstrapServerId: broker-1
                    """.formatted(i, firstPort + 100 * i)).append(routeExtra);
        }
        return yaml.toString();
    }

    /**
     * Returns a File because the manager's parse methods take one.
     */
    static File write(Path file, String yaml) throws IOException {
        Files.writeString(file, yaml);
        return file.toFile();
    }
}
