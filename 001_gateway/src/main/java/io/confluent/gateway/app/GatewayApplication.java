/*
 * Command-line entry point that validates its options, resolves licensed features from an optional
 * license file, and turns the gateway configuration into a generated proxy configuration file. It
 * then starts the Kafka proxy, a configuration hot reloader and an admin HTTP server. picocli
 * parses the arguments and invokes call(), and main hands the resulting code to System.exit. The
 * proxy, reloader and HTTP server share one ConfigStatusHolder, and try-with-resources closes all
 * three once the proxy's shutdown future completes. A JVM shutdown hook closes the reloader and
 * proxy when a signal arrives while the main thread waits.
 */
package io.confluent.gateway.app;

import io.confluent.gateway.config.GatewayConfiguration;
import io.confluent.gateway.license.DefaultLicenseKeyResolver;
import io.kroxylicious.proxy.KafkaProxy;
import io.kroxylicious.proxy.config.Configuration;
import io.kroxylicious.proxy.config.PluginFactoryRegistry;
import io.kroxylicious.proxy.internal.config.Feature;
import io.kroxylicious.proxy.internal.config.Features;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.IVersionProvider;
import picocli.CommandLine.Model;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Spec;

/**
 * Main entry point for the Confluent Gateway application.
 */
@Command(
        name = "gateway",
        mixinStandardHelpOptions = true,
        versionProvider = GatewayApplication.VersionProvider.class,
        description = "A customizable wire protocol gateway for Apache Kafka")
public class GatewayApplication implements Callable<Integer> {
    /**
     * Uses a fixed category name rather than the class name, so startup and shutdown messages go
     * to one dedicated logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("io.confluent.gateway.StartupShutdownLogger");
    private static final String UNKNOWN = "unknown";

    /** {@code --node-id} value must be a non-empty string of [a-zA-Z0-9_-]. */
    private static final Pattern NODE_ID_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    /**
     * These features are always on; any other feature is enabled only through its GATEWAY_UNLOCK_
     * switch in isExplicitlyEnabled.
     */
    private static final Set<Feature> ENABLED_KRX_FEATURES = EnumSet.of(Feature.ROUTING);

    private final KafkaProxyBuilder kafkaProxyBuilder;
    private final ConfigurationManager configurationManager;
    private final LicenseFeatureResolver featureResolver;

    @Spec
    private Model.CommandSpec spec;

    @Option(names = { "-c", "--config" }, description = "name of the configuration file", required = true)
    private File configFile;

    @Option(names = { "-l", "--license-file" }, description = "License file path")
    private File licenseFile;

    @Option(names = { "-n", "--node-id" }, description = "Gateway node id used to render the $(gatewayNodeId) placeholder in the configuration file")
    private String nodeId;

    /**
     * Production path: KafkaProxy's constructor becomes the builder and the license resolver is
     * built by default; the other constructors let callers inject either.
     */
    GatewayApplication() {
        this(KafkaProxy::new);
    }

    GatewayApplication(final KafkaProxyBuilder kafkaProxyBuilder) {
        this(kafkaProxyBuilder, new LicenseFeatureResolver(new DefaultLicenseKeyResolver(), true));
    }

    GatewayApplication(final KafkaProxyBuilder kafkaProxyBuilder, final LicenseFeatureResolver featureResolver) {
        this.kafkaProxyBuilder = kafkaProxyBuilder;
        this.configurationManager = new ConfigurationManager();
        this.featureResolver = featureResolver;
    }

    /**
     * For ROUTING the switch is GATEWAY_UNLOCK_ROUTING. A system property wins over the
     * environment variable, and if neither is set parseBoolean(null) gives false, so only a
     * case-insensitive "true" enables the feature.
     */
    private static boolean isExplicitlyEnabled(final Feature feature) {
        final String variableName = "GATEWAY_UNLOCK_" + feature.name();
        final String enabledString = System.getProperty(variableName, System.getenv(variableName));
        return Boolean.parseBoolean(enabledString);
    }

    /**
     * With no unlock switches set, the result holds only ROUTING.
     */
    private static Features getFeatures() {
        Features.FeaturesBuilder builder = Features.builder();
        Arrays.stream(Feature.values()).forEach(f -> {
            if (isExplicitlyEnabled(f) || ENABLED_KRX_FEATURES.contains(f)) {
                builder.enable(f);
            }
        });
        return builder.build();
    }

    /**
     * The platform arguments are suppliers, so the version and system properties are read only if
     * INFO logging is enabled.
     */
    private static void printBannerAndVersions(final Features features) throws Exception {
        new BannerLogger().log();
        final String[] versions = new VersionProvider().getVersion();
        for (String version : versions) {
            LOGGER.info("{}", version);
        }
        features.warnings().forEach(LOGGER::warn);
        LOGGER.atInfo().setMessage("Platform: Java {}({}) running on {} {}/{}")
                .addArgument(Runtime::version)
                .addArgument(() -> System.getProperty("java.vendor"))
                .addArgument(() -> System.getProperty("os.name"))
                .addArgument(() -> System.getProperty("os.version"))
                .addArgument(() -> System.getProperty("os.arch"))
                .log();
    }

    /**
     * picocli turns ParameterException and other exceptions from call() into a non-zero exit code,
     * so failed validation or startup ends the process with a failure status.
     */
    public static void main(final String... args) {
        GatewayApplication application = new GatewayApplication();
        int exitCode = new CommandLine(application).execute(args);
        System.exit(exitCode);
    }

    @Override
    public Integer call() throws Exception {
        // Both option checks run before any license or configuration work, so bad arguments fail
        // fast as usage errors.
        if (!configFile.exists()) {
            throw new ParameterException(
                    spec.commandLine(),
                    String.format(
                            "Given configuration file does not exist: %s",
                            configFile.toPath().toAbsolutePath()));
        }
        // Null means -n was omitted and is allowed. For example, "node-1" passes, while "node.1"
        // and "" fail.
        if (nodeId != null && !NODE_ID_PATTERN.matcher(nodeId).matches()) {
            throw new ParameterException(
                    spec.commandLine(),
                    String.format("Invalid --node-id '%s': must match %s", nodeId, NODE_ID_PATTERN.pattern()));
        }

        // licenseFile is null when -l is absent; the resolver receives it unchanged.
        GatewayFeatures gatewayFeatures = featureResolver.resolveFeatures(licenseFile);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(gatewayFeatures.toString());
        }

        LOGGER.info("Reading configuration from {}", configFile.toPath());
        final GatewayConfiguration gatewayConfiguration = configurationManager.parseGatewayConfig(configFile, nodeId);
        // Compatibility is checked before createKrxConfig writes the proxy configuration, so a
        // configuration the license does not allow never produces that file.
        gatewayFeatures.ensureConfigCompatibility(gatewayConfiguration);
        Path krxConfigPath = configurationManager.createKrxConfig(gatewayConfiguration);

        // Seeded with the initial configuration id and shared by the hot reloader and the /config
        // status handler.
        final ConfigStatusHolder configStatusHolder = new ConfigStatusHolder(gatewayConfiguration.gateway().configId());
        try (InputStream stream = Files.newInputStream(krxConfigPath)) {
            final Configuration config = configurationManager.parseKrxConfig(stream);
            Features features = getFeatures();

            printBannerAndVersions(features);
            // Resources close in reverse order: HTTP manager, then reloader, then proxy.
            try (KafkaProxy kafkaProxy = kafkaProxyBuilder.build(
                    configurationManager.getKrxConfigParser(), config, features);
                    ConfigHotReloader reloader = new ConfigHotReloader(configFile, configurationManager,
                            gatewayFeatures, kafkaProxy, krxConfigPath, nodeId, configStatusHolder);
                    GatewayHttpManager gatewayHttpManager =
                            new GatewayHttpManager(gatewayConfiguration.gateway().admin().httpServer())
                            .addPathHandler("/config", new ConfigStatusHandler(configStatusHolder))) {
                // The reloader and HTTP server start only after proxy startup has returned, so
                // reloads always target a started proxy.
                CompletableFuture<Void> proxyShutdown = kafkaProxy.startup();
                reloader.start();
                gatewayHttpManager.start();

                // Closes the reloader before the proxy so that no reload is applied to a proxy
                // that is shutting down. Errors are logged instead of thrown because the hook runs
                // during JVM shutdown.
                Thread shutdownHook = new Thread(() -> {
                    LOGGER.info("Shutdown signal received, initiating graceful shutdown.");
                    try {
                        reloader.close();
                        kafkaProxy.close();
                    } catch (Exception e) {
                        LOGGER.error("Error during graceful shutdown: ", e);
                    }
                }, "gateway-shutdown-hook");
                Runtime.getRuntime().addShutdownHook(shutdownHook);
                try {
                    // Blocks the main thread for the proxy's whole lifetime.
                    proxyShutdown.join();
                } finally {
                    try {
                        // On a normal stop the hook is removed so it does not close the reloader
                        // and proxy again after try-with-resources has closed them.
                        Runtime.getRuntime().removeShutdownHook(shutdownHook);
                    } catch (IllegalStateException ignored) {
                        // JVM already shutting down, hook will run on its own
                    }
                }
            }
        } catch (Exception e) {
            // Logs the failure with its stack trace and rethrows it so that picocli still reports
            // it and sets the exit code.
            LOGGER.error("Exception on startup", e);
            throw e;
        }
        return 0;
    }

    /**
     * The application's only route to a proxy instance, built from the parser registry, the parsed
     * configuration and the enabled features.
     */
    interface KafkaProxyBuilder {
        KafkaProxy build(PluginFactoryRegistry registry, Configuration config, Features features);
    }

    /**
     * Reads "version" from a classpath properties file. It returns "gateway: unknown" when the key
     * is missing and plain "unknown" when the file itself is absent.
     */
    static class VersionProvider implements IVersionProvider {
        @Override
        public String[] getVersion() throws Exception {
            try (InputStream resource = getClass().getClassLoader()
                    .getResourceAsStream("META-INF/gateway-metadata.properties")) {
                if (resource != null) {
                    Properties properties = new Properties();
                    properties.load(resource);
                    String version = properties.getProperty("version", UNKNOWN);
                    return new String[]{"gateway: " + version};
                }
            }
            return new String[]{UNKNOWN};
        }
    }
}
