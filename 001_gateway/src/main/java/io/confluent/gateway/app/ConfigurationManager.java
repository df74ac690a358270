package io.confluent.gateway.app;

import io.confluent.gateway.common.util.FileUtil;
import io.confluent.gateway.config.GatewayConfigParser;
import io.confluent.gateway.config.GatewayConfiguration;
import io.confluent.gateway.configadapter.ConfigurationAdapter;
import io.kroxylicious.proxy.config.ConfigParser;
import io.kroxylicious.proxy.config.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages loading, parsing, and storing configuration for the Confluent Gateway.
 */
@Getter
public class ConfigurationManager {

    /** Placeholder in config YAML that is replaced with the actual Gateway Node Id. */
    static final String GATEWAY_NODE_ID_PLACEHOLDER = "$(gatewayNodeId)";

    /**
     * Used when no logger is injected; the one-argument constructor lets callers send messages
     * elsewhere.
     */
    private static final Logger DEFAULT_LOGGER =
            LoggerFactory.getLogger(ConfigurationManager.class);
    private final GatewayConfigParser gatewayConfigParser = new GatewayConfigParser();
    private final ConfigParser krxConfigParser = new ConfigParser();
    private final Logger logger;

    public ConfigurationManager() {
        this(DEFAULT_LOGGER);
    }

    public ConfigurationManager(Logger logger) {
        this.logger = logger;
    }

    /**
     * Loads and parses the Gateway configuration from the given file.
     * Does not perform any GatewayNodeId substitution.
     *
     * @param configFile the file to read
     * @return the parsed GatewayConfiguration
     * @throws IOException if the file cannot be read
     */
    public GatewayConfiguration parseGatewayConfig(File configFile) throws IOException {
        return parseGatewayConfig(configFile, null);
    }

    /**
     * Loads and parses the Gateway configuration, substituting the given Gateway node id
     * for placeholders in the config.
     *
     * @param configFile    the file to read
     * @param gatewayNodeId the Gateway node id to substitute (no substitution if null or blank)
     * @return the parsed GatewayConfiguration
     * @throws IOException if the file cannot be read
     */
    public GatewayConfiguration parseGatewayConfig(File configFile, String gatewayNodeId)
            throws IOException {
        try {
            String content = Files.readString(configFile.toPath());
            // Plain text replacement before YAML parsing: every occurrence is replaced, wherever
            // it appears in the file. A null or blank id leaves the placeholder for the parser to
            // see.
            if (gatewayNodeId != null && !gatewayNodeId.isBlank()
                    && content.contains(GATEWAY_NODE_ID_PLACEHOLDER)) {
                logger.info(
                        "Replacing {} in configuration with Gateway node id: {}",
                        GATEWAY_NODE_ID_PLACEHOLDER,
                        gatewayNodeId);
                content = content.replace(GATEWAY_NODE_ID_PLACEHOLDER, gatewayNodeId);
            }
            return gatewayConfigParser.parse(content);
        } catch (Exception e) {
            logger.error("Exception while parsing gateway configuration file: {}", configFile, e);
            // Precise rethrow keeps the declared type at IOException, because the try body throws
            // no other checked exception.
            throw e;
        }
    }

    /**
     * Creates a Kroxylicious configuration YAML file from the Gateway configuration.
     * The file is created in the temp directory.
     *
     * @param gatewayConfiguration The parsed Gateway configuration
     * @return Path to the created Kroxylicious config file
     * @throws IOException if the file cannot be created or written
     */
    public Path createKrxConfig(GatewayConfiguration gatewayConfiguration) throws IOException {
        LocalDateTime now = LocalDateTime.now(); // Gets current date and time
        // Minute resolution only: the tag is twelve digits, so files created within the same
        // minute share a name prefix.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
        String timestampTag = now.format(formatter);
        String translatedConfigFileName = "gateway-config.krx-" + timestampTag;

        // The caller owns the returned file; this method never deletes it.
        Path tempFile = FileUtil.createSecureTempFile(translatedConfigFileName, ".yaml", true);
        writeKrxConfig(gatewayConfiguration, tempFile);
        return tempFile;
    }

    /**
     * Writes a Kroxylicious configuration YAML from the Gateway configuration to the given path.
     *
     * @param gatewayConfiguration the parsed Gateway configuration
     * @param targetPath           path to write the Kroxylicious config to
     * @throws IOException if the file cannot be written
     */
    public void writeKrxConfig(GatewayConfiguration gatewayConfiguration, Path targetPath)
            throws IOException {
        try {
            ConfigurationAdapter configAdapter =
                    new ConfigurationAdapter(gatewayConfiguration);
            Map<String, Object> config = configAdapter.toKroxyliciousConfiguration();

            FileUtil.writeYamlFile(targetPath.toString(), config);
            logger.info("Kroxylicious config written to: {}", targetPath.toAbsolutePath());

            // Reads the file back instead of re-serialising the map, so the debug output matches
            // what was written.
            if (logger.isDebugEnabled()) {
                String yamlContent = Files.readString(targetPath.toAbsolutePath());
                logger.debug("Kroxylicious configuration:\n{}", yamlContent);
            }
        } catch (Exception e) {
            logger.error("Exception while writing Kroxylicious configuration to: {}", targetPath, e);
            throw e;
        }
    }

    /**
     * Parses a Kroxylicious configuration YAML stream into a {@link Configuration} instance.
     *
     * @param stream stream positioned at the start of the YAML
     * @return the parsed Kroxylicious configuration
     */
    public Configuration parseKrxConfig(InputStream stream) {
        // Does not close the stream; the caller owns it, as ConfigHotReloader does with
        // try-with-resources.
        return krxConfigParser.parseConfiguration(stream);
    }
}
