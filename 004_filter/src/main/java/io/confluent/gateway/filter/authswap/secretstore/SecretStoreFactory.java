/*
 * Builds a ready-to-use secret store from a provider configuration. createSecretStore picks a
 * builder by the exact, case-sensitive type string. Each builder then checks that the
 * configuration object is the matching provider subclass, creates the store, and calls configure
 * with the nested store settings before returning it. The factory keeps no reference to the stores
 * it makes, so closing them is left to the caller.
 */
package io.confluent.gateway.filter.authswap.secretstore;

import io.confluent.gateway.common.secretprovider.ProviderConfig;
import io.confluent.gateway.common.secretprovider.aws.AwsProviderConfig;
import io.confluent.gateway.common.secretprovider.azure.AzureProviderConfig;
import io.confluent.gateway.common.secretprovider.cyberark.CyberArkProviderConfig;
import io.confluent.gateway.common.secretprovider.file.FileProviderConfig;
import io.confluent.gateway.common.secretprovider.vault.VaultProviderConfig;
import io.confluent.gateway.filter.authswap.secretstore.aws.AwsSecretStore;
import io.confluent.gateway.filter.authswap.secretstore.azure.AzureSecretStore;
import io.confluent.gateway.filter.authswap.secretstore.cyberark.CyberArkSecretStore;
import io.confluent.gateway.filter.authswap.secretstore.file.FileSecretStore;
import io.confluent.gateway.filter.authswap.secretstore.vault.VaultSecretStore;

/**
 * Factory class for creating secret store instances based on provider configuration.
 */
public class SecretStoreFactory {

    /**
     * Creates a secret store instance based on the provider type configuration.
     * The provider type is determined by the ProviderConfig type field.
     *
     * @param providerConfig The provider configuration
     * @return A configured secret store instance
     */
    public static SecretStore<?> createSecretStore(
        final ProviderConfig providerConfig
    ) {
        // A null type makes the switch throw NullPointerException before any case is tried, and a
        // type such as "aws" in lower case falls to the default branch.
        return switch (providerConfig.type()) {
            case "Vault" -> {
                yield createVaultSecretStore(providerConfig);
            }
            case "AWS" -> {
                yield createAwsSecretStore(providerConfig);
            }
            case "Azure" -> {
                yield createAzureSecretStore(providerConfig);
            }
            case "File" -> {
                yield createFileSecretStore(providerConfig);
            }
            case "CyberArk" -> {
                yield createCyberArkSecretStore(providerConfig);
            }
            // Unknown types fail at once instead of yielding null, so callers get either a
            // configured store or an exception.
            default -> {
                throw new IllegalArgumentException(
                    "Unknown provider type: " + providerConfig.type()
                );
            }
        };
    }

    /**
     * The type string and the class must agree: a config whose type() is "Vault" but that is not a
     * VaultProviderConfig is rejected here.
     */
    private static SecretStore<?> createVaultSecretStore(final ProviderConfig config) {
        if (config instanceof VaultProviderConfig vaultConfig) {
            final VaultSecretStore store = new VaultSecretStore();
            // configure runs before the store is returned because the store reads its saved config
            // later, when it exchanges credentials.
            store.configure(vaultConfig.config());
            return store;
        } else {
            throw new IllegalArgumentException("Invalid Vault provider configuration");
        }
    }

    private static SecretStore<?> createAwsSecretStore(final ProviderConfig config) {
        if (config instanceof AwsProviderConfig awsConfig) {
            final AwsSecretStore store = new AwsSecretStore();
            // AwsSecretStore.configure both keeps the config for later separator lookups and
            // passes its map form to the Secrets Manager provider.
            store.configure(awsConfig.config());
            return store;
        } else {
            throw new IllegalArgumentException("Invalid Aws provider configuration");
        }
    }

    private static SecretStore<?> createAzureSecretStore(final ProviderConfig config) {
        if (config instanceof AzureProviderConfig azureConfig) {
            final AzureSecretStore store = new AzureSecretStore();
            store.configure(azureConfig.config());
            return store;
        } else {
            throw new IllegalArgumentException("Invalid Azure provider configuration");
        }
    }

    private static SecretStore<?> createFileSecretStore(final ProviderConfig config) {
        if (config instanceof FileProviderConfig fileConfig) {
            final FileSecretStore store = new FileSecretStore();
            store.configure(fileConfig.config());
            return store;
        } else {
            throw new IllegalArgumentException("Invalid File provider configuration");
        }
    }

    private static SecretStore<?> createCyberArkSecretStore(final ProviderConfig config) {
        if (config instanceof CyberArkProviderConfig cyberArkConfig) {
            final CyberArkSecretStore store = new CyberArkSecretStore();
            // For CyberArk, this config also supplies the prefix path that is put in front of
            // every secret key.
            store.configure(cyberArkConfig.config());
            return store;
        } else {
            throw new IllegalArgumentException("Invalid CyberArk provider configuration");
        }
    }
}
