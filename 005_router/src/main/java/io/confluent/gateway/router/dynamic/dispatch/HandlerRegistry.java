package io.confluent.gateway.router.dynamic.dispatch;

import io.kroxylicious.kafka.common.protocol.ApiKeys;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Maps each routed {@link ApiKeys} to its {@link ApiHandler}, with a default for unmapped keys. */
public final class HandlerRegistry {

    private final Map<ApiKeys, ApiHandler> handlers;
    private final ApiHandler defaultHandler;
    private final SupportedApis supportedApis;

    private HandlerRegistry(Map<ApiKeys, ApiHandler> handlers, ApiHandler defaultHandler, SupportedApis supportedApis) {
        this.handlers = handlers;
        this.defaultHandler = defaultHandler;
        this.supportedApis = supportedApis;
    }

    /** Resolves the handler for {@code apiKey} at {@code apiVersion}, falling back to the default for unmapped keys and unsupported versions. */
    public ApiHandler handlerFor(ApiKeys apiKey, short apiVersion) {
        // Unmapped keys are never supported, because the routed set is the registered keys, so
        // this also covers them. Registered keys outside [oldest, cap] also fall back to the
        // default.
        if (!supportedApis.supports(apiKey, apiVersion)) {
            return defaultHandler;
        }
        // The default is still needed here for a key that is supported but has no entry in this
        // snapshot.
        return handlers.getOrDefault(apiKey, defaultHandler);
    }

    /** The keys with a dedicated handler. */
    public Set<ApiKeys> registeredKeys() {
        // This is a read-only view of the snapshot taken in build(), so later builder
        // registrations are not seen here.
        return Collections.unmodifiableSet(handlers.keySet());
    }

    /** The registry-backed supported-api model. */
    public SupportedApis supportedApis() {
        return supportedApis;
    }

    public static Builder builder(ApiHandler defaultHandler) {
        return new Builder(defaultHandler);
    }

    /** Mutable builder for a {@link HandlerRegistry}. */
    public static final class Builder {

        private final Map<ApiKeys, ApiHandler> handlers = new EnumMap<>(ApiKeys.class);
        private final ApiHandler defaultHandler;
        private final SupportedApis supportedApis;

        private Builder(ApiHandler defaultHandler) {
            this.defaultHandler = Objects.requireNonNull(defaultHandler, "defaultHandler");
            // The model reads this builder's live map, and build() hands over the same instance.
            // The built registry's supported set therefore keeps following this builder.
            this.supportedApis = new SupportedApis(this::registeredKeys);
        }

        /** The live registry-backed model; reflects registrations as they are made. */
        public SupportedApis supportedApis() {
            return supportedApis;
        }

        private Set<ApiKeys> registeredKeys() {
            return handlers.keySet();
        }

        /** Registers {@code handler} for each key; a key already mapped or given twice throws. */
        public Builder register(ApiHandler handler, ApiKeys... apiKeys) {
            Objects.requireNonNull(handler, "handler");
            if (apiKeys.length == 0) {
                throw new IllegalArgumentException("At least one api key is required");
            }
            // Every key is validated before any is stored, so a throw leaves the builder
            // unchanged. The set catches a key given twice in one call.
            Set<ApiKeys> toAdd = EnumSet.noneOf(ApiKeys.class);
            for (ApiKeys apiKey : apiKeys) {
                if (handlers.containsKey(apiKey) || !toAdd.add(apiKey)) {
                    throw new IllegalArgumentException("duplicate handler mapping for " + apiKey);
                }
            }
            toAdd.forEach(apiKey -> handlers.put(apiKey, handler));
            return this;
        }

        /** Builds a {@link HandlerRegistry} from a snapshot of the registered handlers. */
        public HandlerRegistry build() {
            // The map is copied so the registry's handlers are fixed at build time.
            return new HandlerRegistry(new EnumMap<>(handlers), defaultHandler, supportedApis);
        }
    }
}
