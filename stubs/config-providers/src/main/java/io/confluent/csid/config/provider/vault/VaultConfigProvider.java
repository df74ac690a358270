// Stand-in for the HashiCorp Vault config provider: keeps secrets in memory for the process.
package io.confluent.csid.config.provider.vault;

import io.confluent.csid.config.provider.common.AbstractConfigProvider;

import java.util.Map;

/**
 * A secret is a set of fields, as in a Vault KV engine; a written value goes to the field "value".
 * Stores are told apart by vault.address.
 */
public class VaultConfigProvider extends AbstractConfigProvider<Map<String, String>> {

    public VaultConfigProvider() {
        super("vault.address");
    }

    @Override
    protected Map<String, String> fields(String path, Map<String, String> secret) {
        return secret;
    }

    @Override
    protected Map<String, String> toSecret(String value) {
        return Map.of("value", value);
    }
}
