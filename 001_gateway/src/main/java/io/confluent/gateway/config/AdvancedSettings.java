/*
 * Holds low-level runtime switches from the "advanced" config block; the no-argument constructor
 * leaves useIoUring off.
 */
package io.confluent.gateway.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.NonNull;

public record AdvancedSettings(
        @JsonProperty("useIoUring")
        boolean useIoUring
) {

    public AdvancedSettings() {
        this(false);
    }

    @Override
    @NonNull
    public String toString() {
        return "AdvancedSettings[useIoUring=" + useIoUring + "]";
    }

}
