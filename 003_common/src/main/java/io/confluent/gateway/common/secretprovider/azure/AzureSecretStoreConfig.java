/*
 * Holds Azure Key Vault connection and credential settings bound from JSON, with only vaultUrl
 * marked required. The inherited toMap reads each component reflectively, looks its name up in
 * CONFIG_KEYS through getConfigKey, and emits the key with the value's string form for non-null
 * values only. The two primitive booleans are therefore always present: a config with just
 * vaultUrl set to "u" and both flags false maps to {vault.url=u,
 * client.certificate.send.certificate.chain.enabled=false, use.json=false}.
 */
package io.confluent.gateway.common.secretprovider.azure;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.record.MappableRecord;

import java.util.Map;

/**
 * Configuration for Azure Key Vault secret store.
 */
public record AzureSecretStoreConfig(
        @JsonProperty(required = true)
        String vaultUrl,
        @JsonProperty
        String tenantId,
        @JsonProperty
        String clientId,
        @JsonProperty
        String clientSecret,
        @JsonProperty
        String username,
        @JsonProperty
        String password,
        @JsonProperty
        String credentialType,
        @JsonProperty
        String certificatePath,
        @JsonProperty
        String certificateType,
        @JsonProperty
        String certificatePfxPassword,
        @JsonProperty(defaultValue = "false")
        boolean certificateSendChain,
        @JsonProperty(defaultValue = "false")
        boolean useJson,
        @JsonProperty
        String prefixPath,
        @JsonProperty
        String separator
) implements MappableRecord {
    /**
     * Thirteen of the fourteen components are mapped; separator is absent, so toMap leaves it out.
     * Keys must stay unique, since Map.ofEntries rejects duplicates when the class initialises.
     */
    private static final Map<String, String> CONFIG_KEYS = Map.ofEntries(
            Map.entry("vaultUrl", "vault.url"),
            Map.entry("tenantId", "tenant.id"),
            Map.entry("clientId", "client.id"),
            Map.entry("clientSecret", "client.secret"),
            Map.entry("username", "username"),
            Map.entry("password", "password"),
            Map.entry("credentialType", "credential.type"),
            Map.entry("certificatePath", "client.certificate.path"),
            Map.entry("certificateType", "client.certificate.type"),
            Map.entry("certificatePfxPassword", "client.certificate.pfx.password"),
            Map.entry("certificateSendChain", "client.certificate.send.certificate.chain.enabled"),
            Map.entry("useJson", "use.json"),
            Map.entry("prefixPath", "secret.prefix")
    );

    /**
     * Returns the one shared immutable map, so no caller can alter the mapping used by other
     * instances.
     */
    @Override
    public Map<String, String> getConfigKeyMap() {
        return CONFIG_KEYS;
    }

    /**
     * The only member marked required; toMap emits it under vault.url.
     */
    @JsonProperty(required = true)
    public String vaultUrl() {
        return vaultUrl;
    }

    @JsonProperty
    public String tenantId() {
        return tenantId;
    }

    @JsonProperty
    public String clientId() {
        return clientId;
    }

    @JsonProperty
    public String clientSecret() {
        return clientSecret;
    }

    @JsonProperty
    public String username() {
        return username;
    }

    @JsonProperty
    public String password() {
        return password;
    }

    @JsonProperty
    public String credentialType() {
        return credentialType;
    }

    @JsonProperty
    public String certificatePath() {
        return certificatePath;
    }

    @JsonProperty
    public String certificateType() {
        return certificateType;
    }

    @JsonProperty
    public String certificatePfxPassword() {
        return certificatePfxPassword;
    }

    /**
     * A primitive, so it is never null, and toMap always emits it under
     * client.certificate.send.certificate.chain.enabled.
     */
    @JsonProperty(defaultValue = "false")
    public boolean certificateSendChain() {
        return certificateSendChain;
    }

    @JsonProperty(defaultValue = "false")
    public boolean useJson() {
        return useJson;
    }

    @JsonProperty
    public String prefixPath() {
        return prefixPath;
    }

    /**
     * Read from JSON but not mapped in CONFIG_KEYS, so it never reaches the toMap output.
     */
    @JsonProperty 
    public String separator() {
        return separator;
    }
}
