/*
 * Immutable pairing of injector and extension headers that SaslExtension builds once and passes to
 * each filter.
 */
package io.confluent.gateway.filter.saslextension.config;

import io.confluent.gateway.filter.saslextension.injector.SaslExtensionInjector;

import java.util.Map;

public record SaslExtensionConfig(
        SaslExtensionInjector injector,
        Map<String, String> extensionHeaders
){}
