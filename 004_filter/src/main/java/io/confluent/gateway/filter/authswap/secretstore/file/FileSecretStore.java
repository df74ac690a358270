/*
 * Resolves proxy credentials and raw secrets by asking a config provider for one named entry under
 * the configured effective path. A stored credential string is turned into a Credential by
 * splitting it on the configured separator. configure must run before any lookup, because it
 * stores the config that lookups read the path from and also configures the provider from that
 * config's map. Creating, updating and deleting secrets are not offered and throw
 * UnsupportedOperationException.
 */
package io.confluent.gateway.filter.authswap.secretstore.file;

import io.confluent.csid.config.provider.common.AbstractConfigProvider;
import io.confluent.csid.config.provider.k8s.K8sSecretConfigProvider;
import io.confluent.gateway.common.secretprovider.file.FileStoreConfig;
import io.confluent.gateway.filter.authswap.secretstore.Credential;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;

import org.apache.kafka.common.config.ConfigData;

public class FileSecretStore implements SecretStore<FileStoreConfig> {

    /**
     * Created once in the constructor and shared by every lookup; it receives its settings only
     * when configure is called.
     */
    private final K8sSecretConfigProvider provider;
    private FileStoreConfig config;

    public FileSecretStore() {
        this.provider = createFileSecretConfigProvider();
    }

    private K8sSecretConfigProvider createFileSecretConfigProvider() {
        return new K8sSecretConfigProvider();
    }

    @Override
    public String getType() {
        return "File";
    }

    @Override
    public Credential exchangeCredential(Credential proxyCredential) {
        String proxyUsername = proxyCredential.username();
        // The requested key set holds just the username, so the response data is read back under
        // that same name.
        ConfigData response = provider.get(config.getEffectivePath(), new HashSet<>(Collections.singletonList(proxyUsername)));
        return getCredentialFrom(response.data().get(proxyUsername), getSeparator(config));
    }

    @Override
    public String getJsonSecret(String key) {
        ConfigData response = provider.get(config.getEffectivePath(), new HashSet<>(Collections.singletonList(key)));
        return response.data().get(key);
    }

    @Override
    public AbstractConfigProvider<?> getProvider() {
        return this.provider;
    }

    @Override
    public void configure(FileStoreConfig config) {
        this.config = config;
        this.provider.configure(config.toMap());
    }

    @Override
    public String getSeparator(FileStoreConfig config) {
        // A null separator in the config falls back to SecretStore.DEFAULT_SEPARATOR.
        return Optional.ofNullable(config.separator()).orElse(SecretStore.DEFAULT_SEPARATOR);
    }

    @Override
    public Boolean deleteSecret(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Boolean updateSecret(String key, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Boolean createSecret(String key, String value) {
        throw new UnsupportedOperationException();
    }
}
