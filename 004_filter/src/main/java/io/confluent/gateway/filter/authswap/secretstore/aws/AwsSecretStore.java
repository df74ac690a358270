/*
 * Exchanges a virtual cluster username for target credentials stored in AWS Secrets Manager. The
 * constructor creates the provider, and configure must run before exchangeCredential, because that
 * method reads the saved config to pick the separator. Secret creation, update, deletion and
 * closing come from the interface defaults, which act on the same provider.
 */
package io.confluent.gateway.filter.authswap.secretstore.aws;

import io.confluent.csid.config.provider.aws.SecretsManagerConfigProvider;
import io.confluent.csid.config.provider.common.AbstractConfigProvider;
import io.confluent.gateway.common.secretprovider.aws.AwsSecretStoreConfig;
import io.confluent.gateway.filter.authswap.secretstore.Credential;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;

import org.apache.kafka.common.config.ConfigData;

public class AwsSecretStore implements SecretStore<AwsSecretStoreConfig> {

    private final SecretsManagerConfigProvider provider;
    private AwsSecretStoreConfig config;

    public AwsSecretStore() {
        this.provider = createSecretsManagerConfigProvider();
    }

    private SecretsManagerConfigProvider createSecretsManagerConfigProvider() {
        return new SecretsManagerConfigProvider();
    }

    @Override
    public String getType() {
        return "AWS";
    }

    @Override
    public Credential exchangeCredential(final Credential virtualClusterCredential) {
        final String username = virtualClusterCredential.username();
        // The username is both the secret name and the single key requested, so the stored value
        // comes back under that same key.
        final ConfigData configData = provider.get(username, new HashSet<>(Collections.singletonList(username)));
        final String password = configData.data().get(username);

        // The secret value holds the target pair joined by the separator; for example, "svc-b:pw1"
        // with ":" yields username "svc-b" and password "pw1".
        return getCredentialFrom(password, getSeparator(config));
    }

    @Override
    public String getJsonSecret(String serviceAccountId) {
        final ConfigData configData =  provider.get(serviceAccountId, new HashSet<>(Collections.singletonList(serviceAccountId)));
        return configData.data().get(serviceAccountId);
    }

    @Override
    public AbstractConfigProvider<?> getProvider() {
        return provider;
    }

    @Override
    public void configure(final AwsSecretStoreConfig config) {
        this.config = config;
        this.provider.configure(config.toMap());
    }

    @Override
    public String getSeparator(final AwsSecretStoreConfig config) {
        return Optional.ofNullable(config.separator())
            .orElse(SecretStore.DEFAULT_SEPARATOR);
    }
}
