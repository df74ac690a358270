package io.confluent.gateway.filter.fencing.config;

import io.confluent.gateway.filter.fencing.FencingFilterFactory;
import io.kroxylicious.kafka.common.protocol.Errors;

import lombok.Builder;

/**
 * Configuration for the Fencing filter.
 * 
 * @param scope the scope of requests to block
 * @param errorCode the Kafka error code to return to clients
 * @param errorMessage the error message to return to clients
 */
@Builder
public record FencingFilterConfig(
        FencingScope scope,
        Errors errorCode,
        String errorMessage
) {

    /**
     * Default scope for fencing requests.
     */
    private static final FencingScope DEFAULT_SCOPE = FencingScope.ALL;

    /**
     * Creates a FencingFilterConfig from a FencingFilterFactory.Config, applying defaults
     * based on the scope if values are not explicitly specified.
     * 
     * @param config the filter factory configuration
     * @return the filter configuration with defaults applied
     */
    public static FencingFilterConfig from(FencingFilterFactory.Config config) {
        // Each field is defaulted on its own. The error code and message defaults come from the
        // resolved scope. An empty config gives ALL, BROKER_NOT_AVAILABLE and ALL's message. A
        // config with only an errorCode keeps that code with the scope's default message.
        FencingScope scope = config.scope() != null ? config.scope() : DEFAULT_SCOPE;
        var errorCode = config.errorCode() != null ? config.errorCode() : scope.getDefaultErrorCode();
        // NONE has no default message, so errorMessage stays null when the scope is NONE and no
        // message is configured.
        String errorMessage = config.errorMessage() != null ? config.errorMessage() : scope.getDefaultErrorMessage();
        return FencingFilterConfig.builder()
                .scope(scope)
                .errorCode(errorCode)
                .errorMessage(errorMessage)
                .build();
    }
}
