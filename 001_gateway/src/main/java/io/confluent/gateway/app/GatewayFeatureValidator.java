/*
 * Checks a gateway configuration against the features a license grants, and throws
 * InvalidLicenseException at the first violation it finds. validate runs four checks in a fixed
 * order: the route count, then Confluent Cloud endpoints, then on-premise endpoints, then the data
 * governance policy. Each bootstrap server is classed by parsing its host and testing the host's
 * suffix against a small list of cloud domains. Every other endpoint, including a null or
 * unparseable one, counts as on-premise. Each failure is logged at error level before the
 * exception is thrown.
 */
package io.confluent.gateway.app;

import io.confluent.gateway.config.GatewayConfiguration;
import io.confluent.gateway.config.datagovernance.DataGovernance;
import io.confluent.gateway.config.policies.Policies;
import io.confluent.gateway.config.streamingdomain.BootstrapServer;
import io.confluent.license.InvalidLicenseException;
import io.kroxylicious.proxy.service.HostPort;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class GatewayFeatureValidator {
    /**
     * The first placeholder takes the number of configured routes and the second takes the
     * licensed maximum.
     */
    public final static String ROUTE_LIMIT_EXCEEDED_MSG = "Cannot configure %d routes. License allows maximum %d routes.";
    public final static String CLOUD_ROUTES_CONFIGURED_WITHOUT_LICENSE_MSG =
            "Cloud add-on license not present. Found confluent cloud endpoints: %s";
    public final static String ONPREM_ROUTES_CONFIGURED_WITHOUT_LICENSE_MSG =
            "CPC license is expired or missing. Found on-premise endpoints: %s";
    public final static String POLICY_NOT_LICENSED_MSG = "Policy '%s' is configured but not permitted by the current license.";

    private final static Logger LOGGER = LoggerFactory.getLogger(GatewayFeatureValidator.class);
    /**
     * Only the host's ending is compared (String.endsWith), so any subdomain of these names counts
     * as cloud.
     */
    private final static List<String> confluentCloudDomains = List.of("confluent.cloud", "devel.cpdev.cloud");

    /**
     * The features are passed in through the Lombok-generated constructor and are only read here.
     */
    private final GatewayFeatures features;

    /**
     * Because each check throws, a later check runs only when the earlier ones pass, and the
     * exception describes only the first problem.
     */
    public void validate(final GatewayConfiguration config) {
        validateMaxRoutes(config);
        validateCCloudRoutes(config);
        validateOnPremRoutes(config);
        validatePolicyEntitlements(config);
    }

    private void validatePolicyEntitlements(final GatewayConfiguration config) {
        final Policies policies = config.gateway().policies();
        // A configuration without a policies section has nothing that needs a license, so the
        // check passes.
        if (policies == null) {
            return;
        }

        final DataGovernance dataGovernance = policies.dataGovernance();
        // A data governance section that is present but disabled needs no entitlement.
        if (dataGovernance != null && dataGovernance.isEnabled() && !features.isDataGovernancePolicyEnabled()) {
            final String errorMessage = String.format(POLICY_NOT_LICENSED_MSG, "dataGovernance");
            LOGGER.error(errorMessage);
            throw new InvalidLicenseException(errorMessage);
        }
    }

    private void validateMaxRoutes(final GatewayConfiguration config) {
        // The unlimited test must come first, because the marker value -1 is below any route
        // count. Example: with a limit of 4, four routes pass, while five routes fail with "Cannot
        // configure 5 routes. License allows maximum 4 routes."
        if (!features.unlimitedRoutes() && features.getMaxRoutes() < config.gateway().routes().size()) {
            final String errorMessage = String.format(ROUTE_LIMIT_EXCEEDED_MSG,
                    config.gateway().routes().size(), features.getMaxRoutes());
            LOGGER.error(errorMessage);
            throw new InvalidLicenseException(errorMessage);
        }
    }

    private void validateCCloudRoutes(final GatewayConfiguration config) {
        if (!features.isCloudRoutingEnabled()) {
            // The list is filled inside the lambda. anyMatch stops at the first cloud endpoint, so
            // the list holds only that one endpoint when the message is built.
            List<String> badEndpoints = new ArrayList<>();
            boolean hasCCloudRoute = config.gateway().streamingDomains()
                    .stream()
                    .anyMatch(sd -> sd.kafkaCluster()
                            .bootstrapServers()
                            .stream()
                            .anyMatch(bs -> {
                                boolean isCCloud = isCCloudEndpoint(bs);
                                if (isCCloud) badEndpoints.add(bs.getHostPort());
                                return isCCloud;
                            }));
            if (hasCCloudRoute) {
                final String errorMessage = String.format(
                        CLOUD_ROUTES_CONFIGURED_WITHOUT_LICENSE_MSG,
                        String.join(", ", badEndpoints));
                LOGGER.error(errorMessage);
                throw new InvalidLicenseException(errorMessage);
            }
        }
    }

    private void validateOnPremRoutes(GatewayConfiguration config) {
        if (!features.isOnPremiseRoutingEnabled()) {
            List<String> badEndpoints = new ArrayList<>();
            boolean hasOnPremRoute = config.gateway().streamingDomains()
                    .stream()
                    .anyMatch(sd -> sd.kafkaCluster()
                            .bootstrapServers()
                            .stream()
                            .anyMatch(bs -> {
                                // This is the inverse test, so a null or unparseable bootstrap
                                // server is reported as on-premise here.
                                boolean isCCloud = isCCloudEndpoint(bs);
                                if (!isCCloud) badEndpoints.add(bs.getHostPort());
                                return !isCCloud;
                            }));
            if (hasOnPremRoute) {
                final String errorMessage = String.format(
                        ONPREM_ROUTES_CONFIGURED_WITHOUT_LICENSE_MSG,
                        String.join(", ", badEndpoints));
                LOGGER.error(errorMessage);
                throw new InvalidLicenseException(errorMessage);
            }
        }
    }

    /**
     * A null entry is treated as not cloud.
     */
    private boolean isCCloudEndpoint(final BootstrapServer bootstrapServer) {
        if (bootstrapServer == null) {
            return false;
        }

        try {
            final String address = bootstrapServer.getHostPort();
            final HostPort hostPort = HostPort.parse(address);
            final String host = hostPort.host();

            // The port is dropped and only the host is tested. For example,
            // "abc.aws.confluent.cloud:9092" has the host "abc.aws.confluent.cloud", which ends
            // with "confluent.cloud", so the result is true.
            return confluentCloudDomains.stream().anyMatch(host::endsWith);
        } catch (Exception e) {
            LOGGER.debug("Failed to parse endpoint: {}", bootstrapServer, e);
            return false;
        }
    }
}
