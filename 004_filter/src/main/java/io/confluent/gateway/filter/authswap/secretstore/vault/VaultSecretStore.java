/*
 * Resolves proxy credentials and secrets from Vault through a VaultConfigProvider, addressing each
 * secret by the configured prefix path followed directly by the username or key. A credential is
 * read from the entry named by VAULTKEY and split on the configured separator. configure must be
 * called before any lookup or getKeyPrefix, since all of them read the stored config.
 */
package io.confluent.gateway.filter.authswap.secretstore.vault;

import io.confluent.csid.config.provider.common.AbstractConfigProvider;
import io.confluent.csid.config.provider.vault.VaultConfigProvider;
import io.confluent.gateway.common.secretprovider.vault.VaultSecretStoreConfig;
import io.confluent.gateway.filter.authswap.secretstore.Credential;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;

import java.util.Collections;
import java.util.Optional;

import org.apache.kafka.common.config.ConfigData;

public class VaultSecretStore implements SecretStore<VaultSecretStoreConfig> {
    
    /**
     * Entry name under which a Vault secret's payload is expected.
     */
    private static final String VAULTKEY = "value";
    private final VaultConfigProvider provider;
    private VaultSecretStoreConfig config;

    public VaultSecretStore() {   
        this.provider = createVaultConfigProvider();
    }

    private VaultConfigProvider createVaultConfigProvider() {
        return new VaultConfigProvider();
    }
    @Override
    public String getType() {
        return "Vault";
    }
    @Override
    public Credential exchangeCredential(Credential proxyCredential) {
        String proxyUsername = proxyCredential.username();
        // No separator is inserted, so prefix "secret/proxy/" and user "alice" give the path
        // "secret/proxy/alice"; the empty key set asks for the whole secret at that path.
        ConfigData response = provider.get(config.prefixPath() + proxyUsername, Collections.emptySet());
        return getCredentialFrom(response.data().get(VAULTKEY), getSeparator(config));
    }
    @Override
    public String getJsonSecret(String key){
        ConfigData response = provider.get(config.prefixPath() + key, Collections.emptySet());
        if ((response.data().containsKey(VAULTKEY))) {
            return response.data().get(VAULTKEY);
        }
        // When no VAULTKEY entry exists, the value is looked up under the full path string
        // instead.
        return response.data().get(config.prefixPath() + key);
    }
    @Override
    public AbstractConfigProvider<?> getProvider() {
        return this.provider;
    }
    @Override
    public void configure(VaultSecretStoreConfig config) {
        this.config = config;
        this.provider.configure(config.toMap());
    }
    @Override
    public String getSeparator(VaultSecretStoreConfig config) {
        return Optional.ofNullable(config.separator()).orElse(SecretStore.DEFAULT_SEPARATOR);
    }
    @Override
    public String getKeyPrefix() {
        return this.config.prefixPath();
    }
}
