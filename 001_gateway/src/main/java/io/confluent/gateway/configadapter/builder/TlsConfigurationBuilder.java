/*
 * Builds the TLS section of the proxy configuration from an Ssl setting, as an ordered map with an
 * optional trust entry and an optional key entry. The build method fills one map in two passes,
 * first for trust and then for the keystore. Both passes share one password conversion that turns
 * a file-based or inline provider into its own small map. The ssl argument must be non-null, since
 * both passes read from it directly.
 */
package io.confluent.gateway.configadapter.builder;

import io.confluent.gateway.config.secret.FilePasswordProvider;
import io.confluent.gateway.config.secret.InlinePasswordProvider;
import io.confluent.gateway.config.secret.PasswordProvider;
import io.confluent.gateway.config.ssl.Keystore;
import io.confluent.gateway.config.ssl.Ssl;
import io.confluent.gateway.config.ssl.Truststore;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlsConfigurationBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(TlsConfigurationBuilder.class);

    public Map<String, Object> build(Ssl ssl) {
        Map<String, Object> tlsConfig = new LinkedHashMap<>();
        buildTrustConfiguration(ssl, tlsConfig);
        buildKeystoreConfiguration(ssl.keystore(), tlsConfig);
        return tlsConfig;
    }

    /**
     * Trust has three outcomes: insecure when ignoreTrust is set, even if a truststore is also
     * given; a store description when a truststore exists; otherwise no trust key at all.
     */
    private void buildTrustConfiguration(Ssl ssl, Map<String, Object> tlsConfig) {
        if (ssl.ignoreTrust()) {
            tlsConfig.put("trust", Map.of("insecure", true));
            LOGGER.warn("Trust configured as insecure, truststore will not be used.");
        }
        else if (ssl.truststore() != null) {
            Map<String, Object> trustConfig = new LinkedHashMap<>();
            Truststore truststore = ssl.truststore();
            trustConfig.put("storeType", truststore.type());
            trustConfig.put("storeFile", truststore.location());
            
            if (truststore.password() != null) {
                trustConfig.put("storePassword", buildPasswordConfiguration(truststore.password()));
            }
            
            // clientAuth is emitted only inside the truststore branch, so it is dropped when trust
            // is insecure or no truststore is configured.
            if (ssl.clientAuth() != null) {
                trustConfig.put("trustOptions", Map.of("clientAuth", ssl.clientAuth()));
            }
            
            tlsConfig.put("trust", trustConfig);
        }
    }
    
    /**
     * A null keystore leaves the map without a key entry; store type and location are copied even
     * if null, while each password is added only when present.
     */
    private void buildKeystoreConfiguration(Keystore keystore, Map<String, Object> tlsConfig) {
        if (keystore != null) {
            Map<String, Object> keystoreConfig = new LinkedHashMap<>();
            keystoreConfig.put("storeType", keystore.type());
            keystoreConfig.put("storeFile", keystore.location());
            
            if (keystore.password() != null) {
                keystoreConfig.put("storePassword", buildPasswordConfiguration(keystore.password()));
            }
            
            if (keystore.keyPassword() != null) {
                keystoreConfig.put("keyPassword", buildPasswordConfiguration(keystore.keyPassword()));
            }
            
            tlsConfig.put("key", keystoreConfig);
        }
    }
    
    /**
     * For example, a file provider becomes a map holding only passwordFile, while an inline
     * provider becomes a map holding only password. Callers check for null first, so the getClass
     * call in the error branch is reached only for a non-null provider of another type.
     */
    private Map<String, Object> buildPasswordConfiguration(PasswordProvider passwordProvider) {
        Map<String, Object> passwordConfig = new LinkedHashMap<>();
        if (passwordProvider instanceof FilePasswordProvider fileProvider) {
                passwordConfig.put("passwordFile", fileProvider.passwordFile());
        } else if (passwordProvider instanceof InlinePasswordProvider inlineProvider) {
            passwordConfig.put("password", inlineProvider.password());
        } else {
            throw new IllegalArgumentException("Unsupported PasswordProvider type: " + passwordProvider.getClass().getName());
        }
        
        return passwordConfig;
    }

}
