/*
 * Turns a dynamic-router config into routers for one virtual cluster in two steps. initialize
 * checks the config against the cluster's route names and builds one DynamicRouterState, metered
 * under the virtual cluster name, together with one handler registry. createRouter then wraps that
 * pair in a new GatewayDynamicRouter. Routers made from the same init share the state, its meter
 * and its node index. Each router keeps its own keep-alive timestamps.
 */
package io.confluent.gateway.router.dynamic;

import io.confluent.gateway.router.dynamic.config.DynamicRouterConfig;
import io.confluent.gateway.router.dynamic.dispatch.HandlerRegistry;
import io.confluent.gateway.router.dynamic.metrics.RouterMeter;
import io.kroxylicious.proxy.plugin.Plugin;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;
import io.kroxylicious.proxy.plugin.Plugins;
import io.kroxylicious.proxy.router.Router;
import io.kroxylicious.proxy.router.RouterFactory;
import io.kroxylicious.proxy.router.RouterFactoryContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a dynamic-routing {@link GatewayDynamicRouter} for one virtual cluster from a validated
 * {@link DynamicRouterConfig}.
 *
 * <p>{@link #initialize} validates the config against {@link RouterFactoryContext#routeNames()} and
 * returns a {@link DynamicRouterInit} carrying a {@link DynamicRouterState} plus a shared
 * {@link HandlerRegistry}; {@link #createRouter} wires the state and registry into a fresh router.
 */
@Plugin(configType = DynamicRouterConfig.class)
public class GatewayDynamicRouterFactory
        implements RouterFactory<DynamicRouterConfig, DynamicRouterInit> {

    /**
     * Logs one info line per successful initialize.
     */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(GatewayDynamicRouterFactory.class);

    @Override
    public DynamicRouterInit initialize(final RouterFactoryContext context,
                                        final DynamicRouterConfig config)
            throws PluginConfigurationException {
        // Rejects a missing config before validation runs.
        Plugins.requireConfig(this, config);
        try {
            // Checks the conditions against the route names the proxy supplies.
            config.validate(context.routeNames());
        }
        catch (IllegalArgumentException e) {
            // Keeps the validation message and cause but reports it as a plugin configuration
            // error.
            throw new PluginConfigurationException(e.getMessage(), e);
        }

        // Runs only after validation passes, so only accepted configs are logged.
        LOGGER.atInfo()
                .addKeyValue("router", context.routerName())
                .addKeyValue("virtualCluster", context.virtualClusterName())
                .addKeyValue("routes", context.routeNames())
                .addKeyValue("crossClusterValidationEnabled",
                        config.crossClusterValidation().enabled())
                .addKeyValue("probePeriodMin",
                        config.crossClusterValidation().probePeriodMin())
                .log("Initialized dynamic router");

        // The meter is labelled with the virtual cluster name.
        final DynamicRouterState state = new DynamicRouterState(config, context.routeNames(),
                new RouterMeter(context.virtualClusterName()));
        // The registry is built from this state, so its handlers and every router created later
        // use the same instance.
        final HandlerRegistry registry = ApiHandlers.registryFor(state);
        return new DynamicRouterInit(state, registry);
    }

    @Override
    public Router createRouter(final RouterFactoryContext context,
                               final DynamicRouterInit init) {
        // Creates a fresh router each call, which starts its keep-alive idle timers from now.
        return new GatewayDynamicRouter(init.state(), init.registry());
    }
}
