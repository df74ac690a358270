/*
 * Represents a named range of node ids, checked in the canonical constructor before the fields are
 * set.
 */
package io.confluent.gateway.config.streamingdomain;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import lombok.NonNull;

public record NamedRange(
        @NonNull String name,
        int start,
        int end) {

    /**
     * Named range of node IDs.
     */
    public NamedRange(@NonNull String name, int start, int end) {
        // Equal bounds pass, so 5..5 is accepted, while 6..5 or any negative bound throws.
        if (start < 0 || end < 0 || start > end) {
            throw new GatewayConfigParseException("Invalid range: start must be non-negative and less than or equal to end");
        }

        // The range check runs first, so a bad range with a blank name reports the range.
        if (name.isBlank()) {
            throw new GatewayConfigParseException("Name must not be null or empty");
        }

        this.name = name;
        this.start = start;
        this.end = end;
    }

    @Override
    @NonNull
    public String toString() {
        return "NodeRange[name=" + name + ", start=" + start + ", end=" + end + "]";
    }
}
