/*
 * Immutable reference pairing a streaming domain name with a bootstrap server id; Lombok's
 * @NonNull rejects null for either component.
 */
package io.confluent.gateway.config.route;

import lombok.Builder;
import lombok.NonNull;

@Builder
public record StreamingDomainRef(@NonNull String name, @NonNull String bootstrapServerId) {
    /**
     * String representation.
     *
     * @return String representation.
     */
    @Override
    @NonNull
    public String toString() {
        // For example, name "a" and id "b" give "StreamingDomainRef[name=a, bootstrapServerId=b]".
        return "StreamingDomainRef[name=" + name + ", bootstrapServerId=" + bootstrapServerId + "]";
    }
}
