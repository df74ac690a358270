/*
 * Tests the configuration manager's path from a gateway YAML file to a proxy config. It covers
 * placeholder substitution while parsing, validation that reports every error before anything is
 * written, and the shape of the translated proxy config. It also checks a refused temp folder and
 * a proxy started from the generated file. Each test writes its own gateway file into a fresh temp
 * folder.
 */
package io.confluent.gateway.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.kroxylicious.proxy.KafkaProxy;
import io.kroxylicious.proxy.config.Configuration;
import io.kroxylicious.proxy.internal.config.Feature;
import io.kroxylicious.proxy.internal.config.Features;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationManagerTest {

    /**
     * Route extra that adds a fence block to each route, indented to sit inside the route entry.
     */
    private static final String FENCE = """
                  fence:
                    scope: ALL
                    errorCode: BROKER_NOT_AVAILABLE
            """;

    @TempDir
    Path dir;

    private final ConfigurationManager manager = new ConfigurationManager();

    private File config(String yaml) throws Exception {
        return TestConfigs.write(dir.resolve("gateway.yaml"), yaml);
    }

    @Test
    void nodeIdReplacesEveryPlaceholder() throws Exception {
        // Both the configId and the gateway name carry the placeholder, so both must become node-7
        // forms.
        File file = config(TestConfigs.gateway("cfg-$(gatewayNodeId)", 1).replace("name: test", "name: gw-$(gatewayNodeId)"));
        var gateway = manager.parseGatewayConfig(file, "node-7").gateway();
        assertEquals("cfg-node-7", gateway.configId());
        assertEquals("gw-node-7", gateway.name());
        // Without a node id the placeholder is left as written.
        assertEquals("cfg-$(gatewayNodeId)", manager.parseGatewayConfig(file).gateway().configId());
    }

    @Test
    void validationReportsEveryErrorOfABadConfig() throws Exception {
        // Two faults at once: renaming r1 to r0 duplicates the first route's name, and pointing
        // the first route at broker-9 names a server the domain does not declare. The message must
        // list both.
        String yaml = TestConfigs.gateway("c1", 2).replace("name: r1", "name: r0")
                .replaceFirst("bootstrapServerId: broker-1", "bootstrapServerId: broker-9");
        var parsed = manager.parseGatewayConfig(config(yaml));
        var error = assertThrows(GatewayConfigParseException.class,
                () -> manager.writeKrxConfig(parsed, dir.resolve("krx.yaml")));
        assertTrue(error.getMessage().startsWith("Errors found during configuration validation"), error::getMessage);
        assertTrue(error.getMessage().contains("Duplicate route name: r0"), error::getMessage);
        assertTrue(error.getMessage().contains("Bootstrap server ID 'broker-9'"), error::getMessage);
        // Validation fails before writing, so no proxy file is left behind.
        assertFalse(Files.exists(dir.resolve("krx.yaml")));
    }

    @Test
    void routeIsTranslatedIntoAVirtualClusterWithItsFilters() throws Exception {
        // createKrxConfig chooses the output path itself and returns it, unlike writeKrxConfig,
        // which is given one.
        Path krx = manager.createKrxConfig(manager.parseGatewayConfig(config(TestConfigs.gateway("c1", 1, 19092, FENCE))));
        JsonNode proxy = new YAMLMapper().readTree(krx.toFile());

        JsonNode filter = proxy.at("/filterDefinitions/0");
        assertEquals("FencingFilterFactory", filter.path("type").asText());
        assertEquals("ALL", filter.at("/config/scope").asText());
        assertEquals("BROKER_NOT_AVAILABLE", filter.at("/config/errorCode").asText());

        JsonNode cluster = proxy.at("/virtualClusters/0");
        assertEquals("r0", cluster.path("name").asText());
        assertEquals("localhost:9092", cluster.at("/targetCluster/bootstrapServers").asText());
        // The virtual cluster refers to the filter by the name it was defined under.
        assertEquals(filter.path("name").asText(), cluster.at("/filters/0").asText());
        JsonNode ports = cluster.at("/gateways/0/portIdentifiesNode");
        assertEquals("localhost:19092", ports.path("bootstrapAddress").asText());
        // Port strategy carries the domain's node id range 0 to 2 over, so its end is 2.
        assertEquals(2, ports.at("/nodeIdRanges/0/end").asInt());
        assertEquals(1, proxy.path("virtualClusters").size());
    }

    @Test
    void sharedTempFolderOpenToOthersIsRefused() throws Exception {
        Files.setPosixFilePermissions(Files.createDirectory(dir.resolve(".gateway-secure-temp")),
                PosixFilePermissions.fromString("rwxrwxrwx"));
        var parsed = manager.parseGatewayConfig(config(TestConfigs.gateway("c1", 1)));
        String tmp = System.getProperty("java.io.tmpdir");
        // The temp root is swapped only for this call and restored in finally, so later tests see
        // the real one.
        System.setProperty("java.io.tmpdir", dir.toString());
        try {
            assertThrows(IOException.class, () -> manager.createKrxConfig(parsed));
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
    }

    @Test
    void proxyStartsFromTheGeneratedConfigAndStops() throws Exception {
        Path krx = manager.createKrxConfig(manager.parseGatewayConfig(config(TestConfigs.gateway("c1", 2))));
        Configuration configuration;
        try (InputStream stream = Files.newInputStream(krx)) {
            configuration = manager.parseKrxConfig(stream);
        }
        assertEquals(2, configuration.virtualClusters().size());
        try (KafkaProxy proxy = new KafkaProxy(manager.getKrxConfigParser(), configuration,
                Features.builder().enable(Feature.ROUTING).build())) {
            CompletableFuture<Void> stopped = proxy.startup();
            assertFalse(stopped.isDone());
            proxy.shutdown();
            assertTrue(stopped.isDone());
        }
    }
}
