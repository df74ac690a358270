/*
 * Models the top-level gateway block of the configuration and turns a freshly deserialized
 * instance into a complete one. withDefaults rejects a block with no streaming domains or no
 * routes. It then returns a new record in which each optional part is filled in and each domain
 * and route is passed through its own withDefaults. configId is carried over unchanged.
 */
package io.confluent.gateway.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.config.admin.Admin;
import io.confluent.gateway.config.policies.Policies;
import io.confluent.gateway.config.route.Route;
import io.confluent.gateway.config.secretstore.SecretStore;
import io.confluent.gateway.config.streamingdomain.StreamingDomain;

import java.util.Collections;
import java.util.List;

import lombok.NonNull;

public record Gateway(
        @JsonProperty("name")
        String name,
        @JsonProperty("admin")
        Admin admin,
        @JsonProperty("secretStores")
        List<SecretStore> secretStores,
        @JsonProperty("streamingDomains")
        @NonNull List<StreamingDomain> streamingDomains,
        @JsonProperty("routes")
        @NonNull List<Route> routes,
        @JsonProperty("policies")
        Policies policies,
        @JsonProperty("advanced")
        AdvancedSettings advancedSettings,
        @JsonProperty("configId")
        String configId
) {

    public static final String DEFAULT_NAME = "gateway";

    /**
     * Returns a new instance and leaves the argument untouched. An empty Admin builder still
     * yields full defaults because Admin's compact constructor fills them, e.g. port 9190 and bind
     * address 0.0.0.0.
     */
    public static Gateway withDefaults(Gateway gateway) {
        if (gateway.streamingDomains().isEmpty()) {
            throw new GatewayConfigParseException("At least one streaming domain must be provided");
        }
        if (gateway.routes().isEmpty()) {
            throw new GatewayConfigParseException("At least one route must be provided");
        }
        // A missing name becomes "gateway" and missing secret stores become an empty list, so
        // callers of the result never see null for either.
        String name = gateway.name() != null ? gateway.name() : DEFAULT_NAME;
        List<SecretStore> secretStores = gateway.secretStores() != null ? gateway.secretStores() : Collections.emptyList();
        List<StreamingDomain> streamingDomains = gateway.streamingDomains().stream()
                        .map(StreamingDomain::withDefaults)
                        .toList();
        return new Gateway(
                name,
                gateway.admin() == null ? Admin.builder().build() : gateway.admin(),
                secretStores,
                streamingDomains,
                gateway.routes().stream().map(Route::withDefaults).toList(),
                gateway.policies() != null ? gateway.policies() : Policies.builder().build(),
                gateway.advancedSettings != null ? gateway.advancedSettings : new AdvancedSettings(),
                gateway.configId());
    }
}
