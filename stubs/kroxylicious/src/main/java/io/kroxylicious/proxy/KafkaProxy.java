// Stands in for the proxy host's runtime (the host is not served): initializes the configured plug-ins, opens no Kafka listener.
package io.kroxylicious.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.kroxylicious.proxy.config.Configuration;
import io.kroxylicious.proxy.config.Configuration.NamedFilterDefinition;
import io.kroxylicious.proxy.config.Configuration.RouterDefinition;
import io.kroxylicious.proxy.config.Configuration.VirtualCluster;
import io.kroxylicious.proxy.config.PluginFactoryRegistry;
import io.kroxylicious.proxy.filter.FilterFactory;
import io.kroxylicious.proxy.filter.FilterFactoryContext;
import io.kroxylicious.proxy.internal.config.Feature;
import io.kroxylicious.proxy.internal.config.Features;
import io.kroxylicious.proxy.plugin.Plugin;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;
import io.kroxylicious.proxy.reload.ConcurrentReconfigureException;
import io.kroxylicious.proxy.reload.ReconfigureError;
import io.kroxylicious.proxy.reload.ReconfigureResult;
import io.kroxylicious.proxy.reload.StaticConfigurationChangedException;
import io.kroxylicious.proxy.router.RouterFactory;
import io.kroxylicious.proxy.router.RouterFactoryContext;

public class KafkaProxy implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaProxy.class);
    private static final FilterFactoryContext FILTER_FACTORY_CONTEXT = new FilterFactoryContext() {
    };

    private final PluginFactoryRegistry registry;
    private final Features features;
    private final ObjectMapper mapper = new ObjectMapper();
    private final CompletableFuture<Void> shutdownFuture = new CompletableFuture<>();
    private final AtomicBoolean reconfiguring = new AtomicBoolean();
    private Configuration config;
    private List<Initialized> plugins = List.of();
    private boolean started;
    private boolean closed;

    public KafkaProxy(PluginFactoryRegistry registry, Configuration config, Features features) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.config = Objects.requireNonNull(config, "config");
        this.features = Objects.requireNonNull(features, "features");
    }

    /**
     * Startup here stops after initializing the plug-ins and logging the virtual clusters, unlike
     * Kroxylicious, whose startup also binds the gateway ports of each virtual cluster.
     */
    public synchronized CompletableFuture<Void> startup() {
        if (started || closed) {
            throw new IllegalStateException("Proxy has already been started or shut down");
        }
        List<ReconfigureError> errors = new ArrayList<>();
        List<Initialized> initialized = initializeAll(config, errors);
        if (!errors.isEmpty()) {
            closeAll(initialized);
            PluginConfigurationException failure = new PluginConfigurationException("Proxy failed to start: " + errors.stream()
                    .map(e -> e.humanReadableIdentifier() + ": " + e.cause().getMessage())
                    .collect(Collectors.joining("; ")), errors.get(0).cause());
            errors.stream().skip(1).forEach(e -> failure.addSuppressed(e.cause()));
            throw failure;
        }
        plugins = initialized;
        started = true;
        logVirtualClusters(config);
        LOGGER.info("Proxy started with {} virtual cluster(s); this stand-in opens no Kafka listener", config.virtualClusters().size());
        return shutdownFuture;
    }

    public CompletableFuture<ReconfigureResult> reconfigure(Configuration newConfig) {
        synchronized (this) {
            if (!started || closed) {
                return CompletableFuture.failedFuture(new IllegalStateException("Proxy is not running"));
            }
        }
        if (!reconfiguring.compareAndSet(false, true)) {
            return CompletableFuture.failedFuture(new ConcurrentReconfigureException("Another reconfigure is in progress"));
        }
        CompletableFuture<ReconfigureResult> result = new CompletableFuture<>();
        Thread worker = new Thread(() -> runReconfigure(newConfig, result), "proxy-reconfigure");
        worker.setDaemon(true);
        worker.start();
        return result;
    }

    private void runReconfigure(Configuration newConfig, CompletableFuture<ReconfigureResult> result) {
        ReconfigureResult outcome = null;
        Throwable failure = null;
        try {
            Configuration current;
            synchronized (this) {
                current = config;
            }
            List<String> staticChanges = staticChanges(current, newConfig);
            if (!staticChanges.isEmpty()) {
                throw new StaticConfigurationChangedException(staticChanges);
            }
            List<ReconfigureError> errors = new ArrayList<>();
            List<Initialized> initialized = initializeAll(newConfig, errors);
            if (!errors.isEmpty()) {
                closeAll(initialized);
                outcome = new ReconfigureResult(List.copyOf(errors));
            }
            else {
                List<Initialized> previous;
                synchronized (this) {
                    if (closed) {
                        closeAll(initialized);
                        throw new IllegalStateException("Proxy was shut down during reconfigure");
                    }
                    previous = plugins;
                    plugins = initialized;
                    config = newConfig;
                }
                closeAll(previous);
                logVirtualClusters(newConfig);
                outcome = new ReconfigureResult(List.of());
            }
        }
        catch (Throwable t) {
            failure = t;
        }
        finally {
            reconfiguring.set(false);
        }
        if (failure != null) {
            result.completeExceptionally(failure);
        }
        else {
            result.complete(outcome);
        }
    }

    public void shutdown() {
        List<Initialized> toClose;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            toClose = plugins;
            plugins = List.of();
        }
        closeAll(toClose);
        LOGGER.info("Proxy shut down");
        shutdownFuture.complete(null);
    }

    @Override
    public void close() {
        shutdown();
    }

    private List<Initialized> initializeAll(Configuration c, List<ReconfigureError> errors) {
        List<Initialized> initialized = new ArrayList<>();
        for (NamedFilterDefinition def : c.filterDefinitions()) {
            String id = "filter '" + def.name() + "' (" + def.type() + ")";
            try {
                initialized.add(initializeFilter(id, def));
            }
            catch (RuntimeException e) {
                errors.add(new ReconfigureError(id, e));
            }
        }
        Map<String, RouterDefinition> routers = routersByName(c);
        for (VirtualCluster vc : c.virtualClusters()) {
            if (vc.target() == null) {
                continue;
            }
            String vcId = "virtualClusters[" + vc.name() + "]";
            RouterDefinition router = routers.get(vc.target().router());
            if (router == null) {
                errors.add(new ReconfigureError(vcId + ".target", new PluginConfigurationException("unknown router '" + vc.target().router() + "'")));
                continue;
            }
            String id = "router '" + router.name() + "' (" + router.type() + ") of " + vcId;
            if (!features.isEnabled(Feature.ROUTING)) {
                errors.add(new ReconfigureError(id, new PluginConfigurationException("routers need the " + Feature.ROUTING + " feature, which is not enabled")));
                continue;
            }
            Set<String> routeNames = new LinkedHashSet<>();
            router.routes().forEach(route -> routeNames.add(route.name()));
            try {
                initialized.add(initializeRouter(id, router, new RouterFactoryContext(router.name(), vc.name(), Collections.unmodifiableSet(routeNames))));
            }
            catch (RuntimeException e) {
                errors.add(new ReconfigureError(id, e));
            }
        }
        return initialized;
    }

    private static Map<String, RouterDefinition> routersByName(Configuration c) {
        return c.routerDefinitions().stream()
                .collect(Collectors.toMap(RouterDefinition::name, Function.identity(), (a, b) -> a));
    }

    @SuppressWarnings("unchecked")
    private Initialized initializeFilter(String id, NamedFilterDefinition def) {
        FilterFactory<Object, Object> factory = registry.pluginInstance(FilterFactory.class, def.type());
        // Only initialize runs for a filter factory here and createFilter is never called, unlike
        // Kroxylicious, which calls it for each client connection.
        Object initData = factory.initialize(FILTER_FACTORY_CONTEXT, pluginConfig(factory, def.config()));
        return new Initialized(id, factory, initData);
    }

    @SuppressWarnings("unchecked")
    private Initialized initializeRouter(String id, RouterDefinition def, RouterFactoryContext context) {
        RouterFactory<Object, Object> factory = registry.pluginInstance(RouterFactory.class, def.type());
        Object initData = factory.initialize(context, pluginConfig(factory, def.config()));
        return new Initialized(id, factory, initData);
    }

    private Object pluginConfig(Object plugin, JsonNode node) {
        Plugin annotation = plugin.getClass().getAnnotation(Plugin.class);
        if (annotation == null) {
            throw new PluginConfigurationException(plugin.getClass().getName() + " is not annotated with @Plugin");
        }
        if (node == null || node.isNull()) {
            return null;
        }
        try {
            return mapper.treeToValue(node, annotation.configType());
        }
        catch (JsonProcessingException e) {
            throw new PluginConfigurationException("invalid config for " + annotation.configType().getSimpleName() + ": " + e.getOriginalMessage(), e);
        }
    }

    private static List<String> staticChanges(Configuration current, Configuration next) {
        List<String> changed = new ArrayList<>();
        if (!Objects.equals(current.management(), next.management())) {
            changed.add("management");
        }
        if (!Objects.equals(current.micrometer(), next.micrometer())) {
            changed.add("micrometer");
        }
        if (!Objects.equals(current.useIoUring(), next.useIoUring())) {
            changed.add("useIoUring");
        }
        Map<String, VirtualCluster> before = current.virtualClusters().stream()
                .collect(Collectors.toMap(VirtualCluster::name, Function.identity(), (a, b) -> a));
        for (VirtualCluster vc : next.virtualClusters()) {
            VirtualCluster old = before.get(vc.name());
            if (old != null && !old.gateways().equals(vc.gateways())) {
                changed.add("virtualClusters[" + vc.name() + "].gateways");
            }
        }
        return changed;
    }

    private void logVirtualClusters(Configuration c) {
        Map<String, String> filterTypes = c.filterDefinitions().stream()
                .collect(Collectors.toMap(NamedFilterDefinition::name, NamedFilterDefinition::type, (a, b) -> a));
        Map<String, RouterDefinition> routers = routersByName(c);
        for (VirtualCluster vc : c.virtualClusters()) {
            String target;
            if (vc.target() != null) {
                RouterDefinition router = routers.get(vc.target().router());
                target = "router " + router.name() + " (" + router.type() + ") over routes "
                        + router.routes().stream().map(r -> r.name() + " " + withTypes(r.filters(), filterTypes)).toList();
            }
            else {
                target = "cluster " + vc.targetCluster().bootstrapServers();
            }
            LOGGER.info("Virtual cluster '{}': {}; filters: {}", vc.name(), target, withTypes(vc.filters(), filterTypes));
        }
    }

    private static String withTypes(List<String> filters, Map<String, String> filterTypes) {
        return filters.stream().map(f -> f + " (" + filterTypes.get(f) + ")").collect(Collectors.joining(", ", "[", "]"));
    }

    private static void closeAll(List<Initialized> initialized) {
        for (Initialized plugin : initialized) {
            try {
                plugin.close();
            }
            catch (RuntimeException e) {
                LOGGER.warn("Failed to close {}", plugin.id(), e);
            }
        }
    }

    private record Initialized(String id, Object factory, Object initData) {

        @SuppressWarnings("unchecked")
        void close() {
            if (factory instanceof FilterFactory<?, ?> filterFactory) {
                ((FilterFactory<Object, Object>) filterFactory).close(initData);
            }
        }
    }
}
