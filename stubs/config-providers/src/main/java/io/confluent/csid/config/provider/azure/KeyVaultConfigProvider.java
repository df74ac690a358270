// Stand-in for the Azure Key Vault config provider: keeps secrets in memory for the process.
package io.confluent.csid.config.provider.azure;

import io.confluent.csid.config.provider.common.AbstractConfigProvider;

/** A secret holds one value, given under the secret's own name; stores are told apart by vault.url. */
public class KeyVaultConfigProvider extends AbstractConfigProvider<String> {

    public KeyVaultConfigProvider() {
        super("vault.url");
    }
}
