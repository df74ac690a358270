// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.internal.config;

import java.util.EnumSet;
import java.util.List;

public final class Features {

    private final EnumSet<Feature> enabled;

    private Features(EnumSet<Feature> enabled) {
        this.enabled = enabled.clone();
    }

    public static FeaturesBuilder builder() {
        return new FeaturesBuilder();
    }

    public boolean isEnabled(Feature feature) {
        return enabled.contains(feature);
    }

    public List<String> warnings() {
        return enabled.stream()
                .map(f -> "Preview feature " + f + " is enabled; it is not covered by compatibility guarantees")
                .toList();
    }

    public static final class FeaturesBuilder {

        private final EnumSet<Feature> enabled = EnumSet.noneOf(Feature.class);

        private FeaturesBuilder() {
        }

        public FeaturesBuilder enable(Feature feature) {
            enabled.add(feature);
            return this;
        }

        public Features build() {
            return new Features(enabled);
        }
    }
}
