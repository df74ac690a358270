/*
 * Reloads the running proxy when the gateway config file changes, provided the hot-reload feature
 * is enabled at start. A FileWatcher calls onConfigChange, which parses the file with the node id
 * substituted and checks it against the enabled features. It then writes the rendered proxy YAML
 * to krxConfigPath, reads that file back and passes the result to reconfigure. reconfigure handles
 * the proxy's asynchronous outcome. The shuttingDown flag is shared by close, initiateShutdown and
 * onConfigChange: once it is set, config changes are ignored and no further shutdown is requested.
 */
package io.confluent.gateway.app;

import io.confluent.gateway.common.util.FileWatcher;
import io.confluent.gateway.config.GatewayConfiguration;
import io.kroxylicious.proxy.KafkaProxy;
import io.kroxylicious.proxy.config.Configuration;
import io.kroxylicious.proxy.reload.ConcurrentReconfigureException;
import io.kroxylicious.proxy.reload.ReconfigureError;
import io.kroxylicious.proxy.reload.StaticConfigurationChangedException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the gateway config file and, on change, re-parses the {@link GatewayConfiguration},
 * re-renders the Kroxylicious YAML, and triggers an in-place live reconfigure on the running proxy.
 *
 * <p>Outcomes of a reconfigure:
 *
 * <ul>
 *   <li>{@link ConcurrentReconfigureException} &mdash; another reconfigure already in progress.
 *       Log a warning and let the next file change retry. Requests are not chained.</li>
 *   <li>{@link StaticConfigurationChangedException} &mdash; the change touched a static field.
 *       Hot-reload cannot apply it. Log the changed fields and keep the current config;
 *       a restart is required to apply it.</li>
 *   <li>Any other exception, or component errors in the reconfigure result &mdash; log with
 *       full cause and shut the proxy down.</li>
 * </ul>
 *
 * <p>Failures while parsing or rendering the new config are logged and the previous config is kept.
 * Successful reloads are logged at {@code INFO} and recorded in the {@link ConfigStatusHolder}.
 */
class ConfigHotReloader implements AutoCloseable {

    /**
     * Uses a fixed logger name rather than this class's, so reload events are logged under that
     * name.
     */
    private static final Logger log = LoggerFactory.getLogger("io.confluent.gateway.StartupShutdownLogger");

    /**
     * Key added to every structured log event in reconfigure, so each outcome can be matched to
     * the configId that caused it.
     */
    private static final String CONFIG_ID_LOG_KEY = "configId";

    private final File configFile;
    private final ConfigurationManager configurationManager;
    private final GatewayFeatures gatewayFeatures;
    private final KafkaProxy kafkaProxy;
    private final Path krxConfigPath;
    private final ConfigStatusHolder configStatusHolder;
    private final String nodeId;

    /**
     * Set by close or by the first initiateShutdown; onConfigChange reads it to drop changes that
     * arrive during shutdown.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
    /**
     * Stays null when the feature is disabled; close and isWatching check for null before using
     * it.
     */
    private FileWatcher configWatcher;

    ConfigHotReloader(
        File configFile,
        ConfigurationManager configurationManager,
        GatewayFeatures gatewayFeatures,
        KafkaProxy kafkaProxy,
        Path krxConfigPath,
        String nodeId,
        ConfigStatusHolder configStatusHolder
    ) {
        this.configFile = configFile;
        this.configurationManager = configurationManager;
        this.gatewayFeatures = gatewayFeatures;
        this.kafkaProxy = kafkaProxy;
        this.krxConfigPath = krxConfigPath;
        this.nodeId = nodeId;
        this.configStatusHolder = configStatusHolder;
    }

    /**
     * Watcher start failures are logged rather than thrown, so the gateway keeps running without
     * hot-reload.
     */
    void start() {
        if (!gatewayFeatures.isHotReloadEnabled()) {
            log.info(
                "Hot-reload feature is not enabled. Config file watcher will not start. "
                    + "A valid CPC or Cloud license is required for hot-reload."
            );
            return;
        }
        try {
            configWatcher = new FileWatcher(configFile.toPath(), this::onConfigChange);
            configWatcher.start();
            log.info("Started watching gateway config file for changes: {}", configFile.toPath());
        } catch (Exception err) {
            log.warn("Failed to start config file watcher. Hot-reload will be disabled.", err);
        }
    }

    void onConfigChange() {
        if (shuttingDown.get()) {
            log.debug("Shutdown in progress; ignoring config change for: {}", configFile.toPath());
            return;
        }
        log.info("Detected change in gateway config file: {}", configFile.toPath());
        try {
            // The node id replaces any placeholder in the file, the same substitution used when
            // the file was first loaded.
            GatewayConfiguration newConfig = configurationManager
                .parseGatewayConfig(configFile, nodeId);
            // Runs before anything is written, so an incompatible config throws into the catch
            // below and leaves krxConfigPath untouched.
            gatewayFeatures.ensureConfigCompatibility(newConfig);
            // The rendered YAML is written to disk and parsed back, so the proxy receives exactly
            // what the file holds. If parsing fails after this write, the new file stays on disk
            // but the proxy keeps its current config.
            configurationManager.writeKrxConfig(newConfig, krxConfigPath);
            Configuration newKrxConfig;
            try (var stream = Files.newInputStream(krxConfigPath)) {
                newKrxConfig = configurationManager.parseKrxConfig(stream);
            }
            String configId = newConfig.gateway().configId();
            log.info("Updated KRX config (configId: {}). Triggering hot-reload.", configId);
            if (log.isDebugEnabled()) {
                log.debug("New gateway configuration (configId: {}): {}", configId, newConfig);
            }
            // Returns as soon as the request is issued; failures in the reconfigure itself surface
            // in its callback, not in the catch below.
            reconfigure(newKrxConfig, configId);
        } catch (Exception err) {
            // Covers read, parse, compatibility and write failures; the proxy is not touched in
            // any of these cases.
            log.error("Failed to apply configuration change; keeping previous config.", err);
        }
    }

    /**
     * The two expected exception types are tested first, because the generic non-null branch would
     * otherwise shut the proxy down for them too.
     */
    void reconfigure(Configuration newKrxConfig, String configId) {
        kafkaProxy.reconfigure(newKrxConfig).whenComplete((result, ex) -> {
            if (ex instanceof ConcurrentReconfigureException) {
                log.atWarn()
                   .addKeyValue(CONFIG_ID_LOG_KEY, configId)
                   .log(
                       "Reconfigure rejected: another reconfigure in progress; "
                           + "will retry on next config change"
                   );
                return;
            }
            if (ex instanceof StaticConfigurationChangedException staticEx) {
                log.atWarn()
                   .addKeyValue(CONFIG_ID_LOG_KEY, configId)
                   .addKeyValue("staticFields", staticEx.humanReadableIdentifiers())
                   .log(
                       "Config change touches static fields that cannot be hot-reloaded; "
                           + "keeping current config. Restart required to apply."
                   );
                return;
            }
            // Any other throwable means the proxy's state is uncertain, so shutdown is requested
            // instead of keeping the old config.
            if (ex != null) {
                log.atError()
                   .setCause(ex)
                   .addKeyValue(CONFIG_ID_LOG_KEY, configId)
                   .log("Reconfigure failed catastrophically; shutting down to recover via restart");
                initiateShutdown();
                return;
            }
            // Reached only when ex is null, so result is present. Each failed component is logged
            // before the single shutdown decision below.
            for (ReconfigureError error : result.errors()) {
                log.atError()
                   .setCause(error.cause())
                   .addKeyValue(CONFIG_ID_LOG_KEY, configId)
                   .addKeyValue("component", error.humanReadableIdentifier())
                   .log("Reconfigure failed for component");
            }
            // The status holder advances only on a fully clean result, so after any component
            // error it still reports the last good configId.
            if (result.hasErrors()) {
                initiateShutdown();
            } else {
                configStatusHolder.update(configId);
                log.atInfo()
                   .addKeyValue(CONFIG_ID_LOG_KEY, configId)
                   .log("Hot-reload successful");
            }
        });
    }

    private void initiateShutdown() {
        // compareAndSet lets only one caller trigger shutdown. If close has already set the flag,
        // no proxy shutdown is issued from here.
        if (shuttingDown.compareAndSet(false, true)) {
            kafkaProxy.shutdown();
        }
    }

    /**
     * False before start, when the feature is disabled, or when the watcher is no longer running.
     */
    boolean isWatching() {
        return configWatcher != null && configWatcher.isRunning();
    }

    @Override
    public void close() {
        // The flag is set before the watcher closes, so a change callback that races with close is
        // ignored rather than applied.
        shuttingDown.set(true);
        if (configWatcher != null) {
            try {
                configWatcher.close();
                log.info("Stopped gateway config file watcher.");
            } catch (Exception e) {
                log.warn("Error while stopping config file watcher.", e);
            }
        }
    }
}
