/*
 * Holds the capabilities a license grants the gateway, with the route limit kept as an int in
 * which -1 means unlimited. Instances are made with the Lombok builder. Its defaults switch every
 * flag off and cap routes at 4, and the builder is extended with helpers for the unlimited marker.
 * ensureConfigCompatibility hands the instance to GatewayFeatureValidator, which throws when a
 * configuration uses more than is granted.
 */
package io.confluent.gateway.app;

import io.confluent.gateway.config.GatewayConfiguration;

import lombok.Builder;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder
@Getter
public class GatewayFeatures {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayFeatures.class);

    private static final int DEFAULT_MAX_ROUTES = 4;

    public static int getDefaultMaxRoutes() {
        return DEFAULT_MAX_ROUTES;
    }
    // Marker value of maxRoutes meaning no route limit
    private static final int UNLIMITED_ROUTES = -1;

    @Builder.Default
    private boolean onPremiseRoutingEnabled = false;
    @Builder.Default
    private boolean cloudRoutingEnabled = false;
    /**
     * GatewayFeatureValidator compares this value against the number of configured routes, except
     * when it equals the unlimited marker.
     */
    @Builder.Default
    private int maxRoutes = DEFAULT_MAX_ROUTES;
    @Builder.Default
    private boolean hotReloadEnabled = false;

    @Builder.Default
    private boolean dataGovernancePolicyEnabled = false;

    public void ensureConfigCompatibility(final GatewayConfiguration gatewayConfiguration) {
        // A new validator is built on each call. Any InvalidLicenseException it throws passes
        // straight to the caller.
        final GatewayFeatureValidator gatewayFeatureValidator = new GatewayFeatureValidator(this);
        gatewayFeatureValidator.validate(gatewayConfiguration);
    }

    public boolean unlimitedRoutes() {
        return maxRoutes == UNLIMITED_ROUTES;
    }

    @Override
    public String toString() {
        // This is written by hand so that the -1 marker prints as "unlimited" instead of as a
        // number.
        return "GatewayFeatures{onPremiseRoutingEnabled=" + onPremiseRoutingEnabled
                + ", cloudRoutingEnabled=" + cloudRoutingEnabled
                + ", maxRoutes=" + (unlimitedRoutes() ? "unlimited" : String.valueOf(maxRoutes))
                + ", hotReloadEnabled=" + hotReloadEnabled
                + ", dataGovernancePolicyEnabled=" + dataGovernancePolicyEnabled + "}";
    }

    /**
     * Lombok adds its generated builder methods to this class, so these helpers sit beside the
     * usual maxRoutes setter.
     */
    public static class GatewayFeaturesBuilder {

        public GatewayFeatures.GatewayFeaturesBuilder unlimitedRoutes() {
            return maxRoutes(UNLIMITED_ROUTES);
        }

        public GatewayFeatures.GatewayFeaturesBuilder unlimitedRoutes(boolean enabled) {
            // Passing false resets the limit to the default rather than keeping an earlier value.
            // For example, maxRoutes(10) followed by unlimitedRoutes(false) ends with 4.
            return maxRoutes(enabled ? UNLIMITED_ROUTES : DEFAULT_MAX_ROUTES);
        }
    }
}
