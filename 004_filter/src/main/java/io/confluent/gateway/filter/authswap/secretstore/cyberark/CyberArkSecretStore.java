/*
 * Exchanges a virtual cluster username for target credentials kept in CyberArk, where each secret
 * name is the configured prefix path followed by the entity name. configure must run before any
 * lookup, since exchangeCredential, getJsonSecret and getKeyPrefix all read the saved config.
 * Because getKeyPrefix is overridden, the interface's create, update and delete defaults use the
 * same prefixed names that reads use.
 */
package io.confluent.gateway.filter.authswap.secretstore.cyberark;

import io.confluent.csid.config.provider.common.AbstractConfigProvider;
import io.confluent.csid.config.provider.cyberark.CyberArkConfigProvider;
import io.confluent.gateway.common.secretprovider.cyberark.CyberArkSecretStoreConfig;
import io.confluent.gateway.filter.authswap.secretstore.Credential;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;

import java.util.Collections;
import java.util.Optional;

import org.apache.kafka.common.config.ConfigData;

/**
 * SecretStore implementation backed by CyberArk.
 * Secret keys are prefixed with the configured prefix path.
 */
public class CyberArkSecretStore implements SecretStore<CyberArkSecretStoreConfig> {

    private final CyberArkConfigProvider provider;
    private CyberArkSecretStoreConfig config;

    public CyberArkSecretStore() {
        this.provider = createCyberArkConfigProvider();
    }

    private CyberArkConfigProvider createCyberArkConfigProvider() {
        return new CyberArkConfigProvider();
    }
    @Override
    public String getType() {
        return "CyberArk";
    }

    @Override
    public Credential exchangeCredential(final Credential virtualClusterCredential) {
        final String username = virtualClusterCredential.username();
        // Unlike the AWS and Azure stores, no key set is passed; the secret is addressed only by
        // the prefixed path, so prefix "apps/" and user "u1" give "apps/u1".
        final ConfigData configData = provider.get(config.prefixPath() + username, Collections.emptySet());
        // The first value in the returned map is taken as the secret, whatever key it sits under.
        final String secretValue = configData.data().values().iterator().next();

        return getCredentialFrom(secretValue, getSeparator(config));
    }

    @Override
    public String getJsonSecret(String serviceAccountId) {
        final ConfigData configData = provider.get(config.prefixPath() + serviceAccountId, Collections.emptySet());
        // An empty result maps to null instead of failing on next().
        if (configData.data().isEmpty()) {
            return null;
        }
        return configData.data().values().iterator().next(); // for cyberark there is always only one secret per entity name
    }

    @Override
    public AbstractConfigProvider<?> getProvider() {
        return provider;
    }

    @Override
    public void configure(final CyberArkSecretStoreConfig config) {
        this.config = config;
        this.provider.configure(config.toMap());
    }

    @Override
    public String getSeparator(final CyberArkSecretStoreConfig config) {
        return Optional.ofNullable(config.separator())
            .orElse(SecretStore.DEFAULT_SEPARATOR);
    }

    @Override
    public String getKeyPrefix() {
        return config.prefixPath();
    }
}
