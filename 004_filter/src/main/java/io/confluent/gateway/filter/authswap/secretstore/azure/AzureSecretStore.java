/*
 * Exchanges a virtual cluster username for target credentials held in Azure Key Vault. The
 * constructor creates the Key Vault provider, and configure must be called before
 * exchangeCredential, which uses the saved config to pick the separator. getJsonSecret returns the
 * raw secret value without splitting it, and the interface defaults handle writes, deletes and
 * closing through the same provider.
 */
package io.confluent.gateway.filter.authswap.secretstore.azure;

import io.confluent.csid.config.provider.azure.KeyVaultConfigProvider;
import io.confluent.csid.config.provider.common.AbstractConfigProvider;
import io.confluent.gateway.common.secretprovider.azure.AzureSecretStoreConfig;
import io.confluent.gateway.filter.authswap.secretstore.Credential;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;

import org.apache.kafka.common.config.ConfigData;

public class AzureSecretStore implements SecretStore<AzureSecretStoreConfig> {

    private final KeyVaultConfigProvider provider;
    private AzureSecretStoreConfig config;

    public AzureSecretStore() {
        this.provider = createAzureConfigProvider();
    }

    private KeyVaultConfigProvider createAzureConfigProvider() {
        return new KeyVaultConfigProvider();
    }
    @Override
    public String getType() {
        return "Azure";
    }

    @Override
    public Credential exchangeCredential(final Credential virtualClusterCredential) {
        final String username = virtualClusterCredential.username();
        // The secret is looked up by the username, which also serves as the only requested key,
        // and its value is read back under that key.
        final ConfigData configData = provider.get(username, new HashSet<>(Collections.singletonList(username)));
        final String password = configData.data().get(username);

        return getCredentialFrom(password, getSeparator(config));
    }

    @Override
    public String getJsonSecret(String serviceAccountId) {
        final ConfigData configData = provider.get(serviceAccountId, new HashSet<>(Collections.singletonList(serviceAccountId)));
        return configData.data().get(serviceAccountId);
    }

    @Override
    public AbstractConfigProvider<?> getProvider() {
        return provider;
    }

    @Override
    public void configure(final AzureSecretStoreConfig config) {
        this.config = config;
        this.provider.configure(config.toMap());
    }

    @Override
    public String getSeparator(final AzureSecretStoreConfig config) {
        // A separator left unset in the config falls back to ":", so a value like "tgt:pw" still
        // splits into two parts.
        return Optional.ofNullable(config.separator())
            .orElse(SecretStore.DEFAULT_SEPARATOR);
    }
}
