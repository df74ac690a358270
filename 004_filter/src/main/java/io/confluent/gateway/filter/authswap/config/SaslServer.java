package io.confluent.gateway.filter.authswap.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.kroxylicious.proxy.plugin.PluginConfigurationException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * SASL server configuration for client authentication.
 * @param callbackHandlerClass Callback handler class for custom SASL authentication
 * @param mechanism SASL mechanism (PLAIN, OAUTHBEARER, etc.)
 * @param oauth OAuth configuration
 * @param scram Scram configuration
 * @param jaasConfig JAAS configuration for proxy client authentication
 */
public record SaslServer(
        @JsonProperty String callbackHandlerClass,
        @JsonProperty(required = true) String mechanism,
        @JsonProperty OauthServerConfig oauth,
        @JsonProperty ScramServerConfig scram,
        @JsonProperty JaasConfig jaasConfig
) {
    /**
     * Mechanisms whose callbackHandlerClass must be set to a non-blank value; for every other
     * supported mechanism it must be null.
     */
    private static final List<String> MECHANISMS_REQUIRING_CALLBACK_HANDLER = List.of("PLAIN", "OAUTHBEARER");
    /**
     * The same membership rule for jaasConfig. It is kept as a separate list, so changing one list
     * affects only its own check.
     */
    private static final List<String> MECHANISMS_REQUIRING_JAAS_CONFIG = List.of("PLAIN", "OAUTHBEARER");
    
    /**
     * Validate the mechanism is supported.
     * Validate callbackHandlerClass based on mechanism requirements.
     */
    public SaslServer {
        // This check runs first, so the later checks only ever see a supported mechanism. Matching
        // is case-sensitive, and a null mechanism fails here.
        if (!SupportedSaslMechanism.isValidMechanism(mechanism)) {
            throw new PluginConfigurationException("SASL mechanism must be one of: " +
                            String.join(", ", SupportedSaslMechanism.all()));
        }
        
        // Validate callbackHandlerClass based on mechanism
        validateCallbackHandlerRequired(mechanism, callbackHandlerClass);
        
        // Validate jaasConfig based on mechanism
        validateJaasConfigRequired(mechanism, jaasConfig);
        
        // Validate OAuth config if mechanism requires it
        if (StringUtils.equals(SupportedSaslMechanism.OAUTHBEARER.getMechanism(), mechanism)) {
            // OAUTHBEARER requires an oauth block that passes isValid. For other mechanisms, oauth
            // is not checked at all.
            if (oauth == null) {
                throw new PluginConfigurationException("OauthConfig must be provided for OAUTHBEARER mechanism");
            }
            if (!oauth.isValid()) {
                throw new PluginConfigurationException("JWKS Endpoint URL is required for ClientAuth when using OAUTHBEARER mechanism");
            }
        }

        // Assigning the parameter in a compact constructor changes the stored field, so a SCRAM
        // config never ends up with a null scram block. Other mechanisms keep scram exactly as
        // given.
        if (StringUtils.equals(SupportedSaslMechanism.SCRAM.getMechanism(), mechanism)) {
            if (scram == null) {
                scram = ScramServerConfig.withDefaultsWhenNull();
            } else {
                scram = ScramServerConfig.withDefaults(scram);
            }
        }
    }
    
    /**
     * Creates a copy of the given config with defaults applied.
     *
     * @param config the config to apply defaults to (can be null)
     * @return a new config with defaults applied, or null if config is null
     */
    public static SaslServer withDefaults(SaslServer config) {
        if (config == null) {
            return null;
        }
        
        ScramServerConfig scram = null;
        // mechanism cannot be null here, because the constructor rejects null. For non-SCRAM
        // mechanisms the copy drops any scram block.
        if (config.mechanism().equals(SupportedSaslMechanism.SCRAM.getMechanism())) {
            scram = config.scram == null ? ScramServerConfig.withDefaultsWhenNull() : ScramServerConfig.withDefaults(config.scram());
        }
        
        // The copy goes back through the constructor, so every validation runs again and SCRAM
        // defaults are applied a second time.
        return new SaslServer(
                config.callbackHandlerClass(),
                config.mechanism(),
                config.oauth() == null ? null : OauthServerConfig.withDefaults(config.oauth()),
                scram,
                config.jaasConfig() == null ? null : JaasConfig.withDefaults(config.jaasConfig())
        );
    }
    
    /**
     * Validates that callbackHandlerClass is provided when required for the given mechanism,
     * and absent otherwise.
     */
    private static void validateCallbackHandlerRequired(String mechanism, String callbackHandlerClass) {
        boolean isRequired = MECHANISMS_REQUIRING_CALLBACK_HANDLER.contains(mechanism);
        
        if (isRequired) {
            // Whitespace-only names count as missing, the same as null or empty.
            if (callbackHandlerClass == null || callbackHandlerClass.trim().isEmpty()) {
                throw new PluginConfigurationException(
                    "callbackHandlerClass is required for SASL mechanism: " + mechanism);
            }
        } else {
            // Other mechanisms must not configure a callback handler
            if (callbackHandlerClass != null) {
                // Any non-null value is rejected here, even an empty string.
                throw new PluginConfigurationException(
                    "callbackHandlerClass should not be provided for SASL mechanism: " + mechanism);
            }
        }
    }
    
    /**
     * Validates that jaasConfig is provided when required for the given mechanism,
     * and absent otherwise.
     */
    private static void validateJaasConfigRequired(String mechanism, JaasConfig jaasConfig) {
        boolean isRequired = MECHANISMS_REQUIRING_JAAS_CONFIG.contains(mechanism);
        
        if (isRequired) {
            // Only null counts as missing; the contents of jaasConfig are not inspected.
            if (jaasConfig == null) {
                throw new PluginConfigurationException(
                    "jaasConfig is required for SASL mechanism: " + mechanism);
            }
        } else {
            if (jaasConfig != null) {
                throw new PluginConfigurationException(
                    "jaasConfig should not be provided for SASL mechanism: " + mechanism);
            }
        }
    }
}
