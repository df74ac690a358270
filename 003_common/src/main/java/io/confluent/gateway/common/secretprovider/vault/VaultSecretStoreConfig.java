package io.confluent.gateway.common.secretprovider.vault;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.record.MappableRecord;

import java.util.Map;

/**
 * Vault-specific configuration.
 * Contains all the vault-specific secret store configuration.
 * Implements {@link MappableRecord} to support mapping config keys to
 * provider-specific keys for client consumption.
 */
public record VaultSecretStoreConfig(
        @JsonProperty(required = true) String address,
        @JsonProperty String namespace,
        @JsonProperty String authToken,
        @JsonProperty String authMethod,
        @JsonProperty Boolean sslVerifyEnabled,
        @JsonProperty String username,
        @JsonProperty String password,
        @JsonProperty String authMount,
        @JsonProperty String role,
        @JsonProperty String secret,
        @JsonProperty String secretsEngine,
        @JsonProperty(required = true) String prefixPath,
        @JsonProperty Boolean urlLoggingEnabled,
        @JsonProperty String separator
) implements MappableRecord {

    /**
     * Configuration key mapping for Vault-specific configuration keys.
     */
    private static final Map<String, String> CONFIG_KEYS = Map.ofEntries(
            Map.entry("address", "vault.address"),
            Map.entry("namespace", "vault.namespace"),
            Map.entry("authToken", "vault.auth.token"),
            Map.entry("authMethod", "vault.auth.method"),
            Map.entry("sslVerifyEnabled", "vault.ssl.verify.enabled"),
            Map.entry("username", "vault.auth.username"),
            Map.entry("password", "vault.auth.password"),
            Map.entry("authMount", "vault.auth.mount"),
            Map.entry("role", "vault.auth.role"),
            Map.entry("secret", "vault.auth.secret"),
            Map.entry("secretsEngine", "vault.secrets.version"),
            Map.entry("prefixPath", "vault.prefixpath"),
            Map.entry("urlLoggingEnabled", "vault.url.logging.enabled")
    );

    /**
     * Returns the configuration key mapping for Vault-specific keys.
     *
     * @return map of internal config keys to Vault-specific configuration keys
     */
    @Override
    public Map<String, String> getConfigKeyMap() {
        // This is the same unmodifiable Map.ofEntries instance on every call, so callers cannot
        // add or change mappings through it.
        return CONFIG_KEYS;
    }

    /**
     * Returns the Vault server address.
     *
     * @return the address
     */
    @JsonProperty(required = true)
    public String address() {
        // Required in JSON, so deserialization fails when the address key is absent.
        return address;
    }

    /**
     * Returns the Vault namespace.
     *
     * @return the namespace
     */
    @JsonProperty
    public String namespace() {
        return namespace;
    }

    /**
     * Returns the Vault auth token.
     *
     * @return the auth token
     */
    @JsonProperty
    public String authToken() {
        return authToken;
    }

    /**
     * Returns the Vault auth method.
     *
     * @return the auth method
     */
    @JsonProperty
    public String authMethod() {
        return authMethod;
    }

    /**
     * Returns whether SSL verification is enabled.
     *
     * @return sslVerifyEnabled
     */
    @JsonProperty
    public Boolean sslVerifyEnabled() {
        // This is a boxed Boolean, so an absent key leaves it null rather than false. Callers must
        // handle null before unboxing.
        return sslVerifyEnabled;
    }

    /**
     * Returns the Vault auth username.
     *
     * @return username
     */
    @JsonProperty
    public String username() {
        return username;
    }

    /**
     * Returns the Vault auth password.
     *
     * @return password
     */
    @JsonProperty
    public String password() {
        return password;
    }

    /**
     * Returns the Vault auth mount path.
     *
     * @return auth mount path
     */
    @JsonProperty
    public String authMount() {
        return authMount;
    }

    /**
     * Returns the Vault auth role.
     *
     * @return role
     */
    @JsonProperty
    public String role() {
        return role;
    }

    /**
     * Returns the Vault auth secret.
     *
     * @return secret
     */
    @JsonProperty
    public String secret() {
        return secret;
    }

    /**
     * Returns the Vault secrets engine version.
     *
     * @return secrets engine version
     */
    @JsonProperty
    public String secretsEngine() {
        // The mapped key is vault.secrets.version, not a name derived from secretsEngine.
        return secretsEngine;
    }

    /**
     * Returns the Vault secret path prefix.
     *
     * @return prefix path
     */
    @JsonProperty(required = true)
    public String prefixPath() {
        // Required in JSON like address. Deserialization fails without it.
        return prefixPath;
    }

    /**
     * Returns whether Vault URL logging is enabled.
     *
     * @return url logging enabled
     */
    @JsonProperty
    public Boolean urlLoggingEnabled() {
        // Boxed like sslVerifyEnabled, so it is null when the key is absent.
        return urlLoggingEnabled;
    }

    /**
     * Returns the secret path separator.
     *
     * @return separator
     */
    @JsonProperty
    public String separator() {
        return separator;
    }
}
