/*
 * Tests the hot reloader end to end against a real, started proxy. Each test writes a v1 gateway
 * file to a temp folder, translates it into the proxy config file and starts a proxy whose only
 * plug-in is a fencing double. A test then rewrites the gateway file and either calls the reloader
 * or lets its watcher notice. That drives parsing, the feature check, the write and the
 * reconfigure. The status holder and the captured lifecycle warnings show where a change stopped,
 * and the double's latches hold a reconfigure open so overlapping changes can be tried.
 */
package io.confluent.gateway.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import io.kroxylicious.proxy.KafkaProxy;
import io.kroxylicious.proxy.config.PluginFactoryRegistry;
import io.kroxylicious.proxy.filter.Filter;
import io.kroxylicious.proxy.filter.FilterFactory;
import io.kroxylicious.proxy.filter.FilterFactoryContext;
import io.kroxylicious.proxy.internal.config.Feature;
import io.kroxylicious.proxy.internal.config.Features;
import io.kroxylicious.proxy.plugin.Plugin;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class ConfigHotReloaderTest {

    /**
     * Upper bound for every wait here, so a broken reload fails the test instead of hanging it.
     */
    private static final long WAIT_MILLIS = 10_000;

    @TempDir
    Path dir;

    private final ConfigurationManager manager = new ConfigurationManager();
    private final FenceDouble fence = new FenceDouble();
    /**
     * Filled in order by the appender below with each formatted lifecycle message; awaitWarning
     * drains it.
     */
    private final BlockingQueue<String> warnings = new LinkedBlockingQueue<>();
    private final AppenderBase<ILoggingEvent> appender = new AppenderBase<>() {
        @Override
        protected void append(ILoggingEvent event) {
            warnings.add(event.getFormattedMessage());
        }
    };
    /**
     * Same logger name as the banner logger, cast to the Logback class so an appender can be
     * attached.
     */
    private final Logger lifecycleLog = (Logger) LoggerFactory.getLogger("io.confluent.gateway.StartupShutdownLogger");
    private File configFile;
    private Path krxPath;
    private KafkaProxy proxy;
    private CompletableFuture<Void> stopped;
    private ConfigStatusHolder status;
    private ConfigHotReloader reloader;

    /** Test double of the fencing plug-in: blocks on errorMessage "wait", refuses "fail". */
    @Plugin(configType = Map.class)
    static class FenceDouble implements FilterFactory<Map<String, Object>, Object> {
        /**
         * entered opens once initialize starts on a 'wait' config; release lets that call return.
         * Each latch counts down only once, so one double can hold a single reconfigure per test.
         */
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public Object initialize(FilterFactoryContext context, Map<String, Object> config) {
            // Throwing here makes the reconfigure fail, which the failing test expects to stop the
            // proxy.
            if ("fail".equals(config.get("errorMessage"))) {
                throw new PluginConfigurationException("refused by the test");
            }
            if ("wait".equals(config.get("errorMessage"))) {
                entered.countDown();
                try {
                    release.await(WAIT_MILLIS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return config;
        }

        @Override
        public Filter createFilter(FilterFactoryContext context, Object initializationData) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * One route with a fence block; the error message picks the double's behaviour: 'wait' blocks,
     * 'fail' throws, anything else is accepted.
     */
    private static String fenced(String configId, String errorMessage) {
        return TestConfigs.gateway(configId, 1, 19092, """
                      fence:
                        scope: ALL
                        errorCode: BROKER_NOT_AVAILABLE
                        errorMessage: %s
                """.formatted(errorMessage));
    }

    /**
     * Order matters: the proxy file must exist before the proxy reads it. The reloader gets that
     * same file and node id n1, so a reload rewrites exactly what the proxy started from.
     */
    @BeforeEach
    void startProxy() throws Exception {
        configFile = TestConfigs.write(dir.resolve("gateway.yaml"), TestConfigs.gateway("v1", 1));
        krxPath = dir.resolve("krx.yaml");
        manager.writeKrxConfig(manager.parseGatewayConfig(configFile, "n1"), krxPath);
        // Every plug-in lookup must be for the fencing factory and gets the shared double, so the
        // test sees each initialize call.
        PluginFactoryRegistry registry = new PluginFactoryRegistry() {
            @Override
            public <P> P pluginInstance(Class<P> pluginType, String typeName) {
                assertEquals("FencingFilterFactory", typeName);
                return pluginType.cast(fence);
            }
        };
        try (InputStream stream = Files.newInputStream(krxPath)) {
            proxy = new KafkaProxy(registry, manager.parseKrxConfig(stream), Features.builder().enable(Feature.ROUTING).build());
        }
        stopped = proxy.startup();
        status = new ConfigStatusHolder("v1");
        // Hot reload is granted here by building the features directly; no license grants it.
        GatewayFeatures features = GatewayFeatures.builder().onPremiseRoutingEnabled(true).hotReloadEnabled(true).build();
        reloader = new ConfigHotReloader(configFile, manager, features, proxy, krxPath, "n1", status);
        // A Logback appender ignores events until it is started.
        appender.start();
        lifecycleLog.addAppender(appender);
    }

    @AfterEach
    void stop() {
        // Releasing first unblocks any initialize still waiting in the double before the reloader
        // and proxy are closed.
        lifecycleLog.detachAppender(appender);
        fence.release.countDown();
        reloader.close();
        proxy.shutdown();
    }

    private void change(String yaml) throws Exception {
        Files.writeString(configFile.toPath(), yaml);
        // A clearly later time, so the watcher's modification-time check sees every rewrite.
        Files.setLastModifiedTime(configFile.toPath(), FileTime.fromMillis(System.currentTimeMillis() + 60_000));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
            Thread.sleep(20);
        }
    }

    /**
     * Skips unrelated messages until one contains the text. Each poll waits only for the time
     * left, so the whole search shares one deadline, and a null result means the time ran out.
     */
    private void awaitWarning(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        String message;
        do {
            message = warnings.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertTrue(message != null, "no log message containing: " + text);
        } while (!message.contains(text));
    }

    /**
     * The watcher, not a direct call, picks up this change. The id placeholder must resolve to
     * v2-n1, the rewritten proxy file must carry the fence, and the stop future must still be
     * open.
     */
    @Test
    void changedFileIsWrittenToTheSameProxyConfigAndApplied() throws Exception {
        reloader.start();
        assertTrue(reloader.isWatching());
        change(fenced("v2-$(gatewayNodeId)", "applied"));
        await(() -> "v2-n1".equals(status.current().configId()));
        String written = Files.readString(krxPath);
        assertTrue(written.contains("FencingFilterFactory") && written.contains("applied"), written);
        assertFalse(stopped.isDone());
    }

    /**
     * Five routes go past the route limit of these features, so the change is rejected before
     * anything is written: the proxy file and the status stay as they were.
     */
    @Test
    void configOverTheLicenseLimitsIsNotWrittenNorApplied() throws Exception {
        String before = Files.readString(krxPath);
        change(TestConfigs.gateway("v2", 5));
        reloader.onConfigChange();
        assertEquals(before, Files.readString(krxPath));
        assertEquals("v1", status.current().configId());
    }

    /**
     * The first change blocks inside the double. A second change made while it waits must be
     * refused with a warning and leave the status at v1. Once released, the first change completes
     * as v2 and the proxy keeps running.
     */
    @Test
    void reconfigureWhileAnotherRunsIsRejectedAndTheRunningOneCompletes() throws Exception {
        change(fenced("v2", "wait"));
        reloader.onConfigChange();
        assertTrue(fence.entered.await(WAIT_MILLIS, TimeUnit.MILLISECONDS));
        change(fenced("v3", "other"));
        reloader.onConfigChange();
        awaitWarning("another reconfigure in progress");
        assertEquals("v1", status.current().configId());
        fence.release.countDown();
        await(() -> "v2".equals(status.current().configId()));
        assertFalse(stopped.isDone());
    }

    /**
     * Moving route r0 from port 19092 to 19093 counts as a static change: it is refused with a
     * warning, the status stays v1 and the proxy stays up.
     */
    @Test
    void staticChangeKeepsTheCurrentConfig() throws Exception {
        change(TestConfigs.gateway("v2", 1, 19093, ""));
        reloader.onConfigChange();
        awaitWarning("static fields that cannot be hot-reloaded");
        assertEquals("v1", status.current().configId());
        assertFalse(stopped.isDone());
    }

    /**
     * The double throws for 'fail'; the stop future completing within the deadline shows the
     * failed reconfigure shut the proxy down, and the status never reached v2.
     */
    @Test
    void failingReconfigureShutsTheProxyDown() throws Exception {
        change(fenced("v2", "fail"));
        reloader.onConfigChange();
        stopped.get(WAIT_MILLIS, TimeUnit.MILLISECONDS);
        assertEquals("v1", status.current().configId());
    }

    /**
     * Features resolved from a license file that does not exist lack hot reload, so start() leaves
     * this second reloader idle; try-with-resources closes it, while the shared reloader is closed
     * in stop().
     */
    @Test
    void reloaderDoesNotWatchWithoutTheHotReloadFeature() {
        GatewayFeatures trial = new LicenseFeatureResolver().resolveFeatures(dir.resolve("absent.lic").toFile());
        try (ConfigHotReloader unlicensed = new ConfigHotReloader(configFile, manager, trial, proxy, krxPath, "n1", status)) {
            unlicensed.start();
            assertFalse(unlicensed.isWatching());
        }
    }
}
