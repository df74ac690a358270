/*
 * Lists the fencing scopes, each pairing an API-matching rule with a default error code and
 * message that FencingFilterConfig falls back to when configuration omits them.
 */
package io.confluent.gateway.filter.fencing.config;

import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.Errors;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum FencingScope {

    /**
     * Block all requests
     */
    ALL(Errors.BROKER_NOT_AVAILABLE, "This route is currently unavailable - all requests are blocked."),

    /**
     * Block no requests
     */
    NONE(Errors.NONE, null);

    private final Errors defaultErrorCode;
    private final String defaultErrorMessage;

    /**
     * ALL accepts every API key and NONE rejects every one; the key itself is never inspected.
     */
    public boolean contains(ApiKeys apiKey) {
        return switch (this) {
            case ALL -> true;
            case NONE -> false;
            default -> false;
        };
    }
}
