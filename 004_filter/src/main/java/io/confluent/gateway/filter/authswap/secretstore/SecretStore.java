package io.confluent.gateway.filter.authswap.secretstore;

import io.confluent.csid.config.provider.common.AbstractConfigProvider;
import io.confluent.gateway.common.record.MappableRecord;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.config.types.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface for secret store implementations that handle credential exchange between
 * virtual cluster credentials and target credentials.
 */
public interface SecretStore<T extends MappableRecord> extends AutoCloseable {
    /**
     * Interface fields are implicitly static and final, so all implementations share this one
     * logger.
     */
    Logger LOGGER = LoggerFactory.getLogger(SecretStore.class);
    /**
     * Used by the shown implementations whenever their config leaves the separator null.
     */
    String DEFAULT_SEPARATOR = ":";

    /**
     * Returns the type identifier for this secret store implementation
     * (e.g., "AWS", "Azure", "CyberArk").
     *
     * @return The secret store type identifier
     */
    String getType();

    /**
     * Exchanges the virtual cluster credentials for target credentials.
     * This is the core functionality that needs to be implemented by each secret store type.
     *
     * @param virtualClusterCredential The credentials received from the virtual cluster
     * @return The corresponding target credentials
     */
    Credential exchangeCredential(Credential virtualClusterCredential);

    String getJsonSecret(String serviceAccountId);

    AbstractConfigProvider<?> getProvider();

    /**
     * Closes the underlying provider, if any.
     */
    @Override
    default void close() throws IOException {
        // Some implementations may have no provider. Closing such a store then does nothing
        // instead of throwing.
        final AbstractConfigProvider<?> provider = getProvider();
        if (provider != null) {
            provider.close();
        }
    }

    void configure(T config);

    String getSeparator(T config);

    /**
     * Splits a stored secret into a target username and password, e.g. " alice : s3cret " with ":"
     * gives "alice" and "s3cret".
     */
    default Credential getCredentialFrom(final String data, final String splitter) {
        String newUsername = null;
        String newPassword = null;

        if (splitter != null) {
            // The limit of 2 keeps any later separators in the password, so "alice:pa:ss" gives
            // "alice" and "pa:ss". The separator is quoted, so characters like "." or "|" are
            // matched as they are.
            final String[] splits = data.split(Pattern.quote(splitter), 2);
            // A missing separator, or a blank side such as "alice:" or ":pw", is rejected before
            // trimming. Only the separator goes into the log and the exception, so the secret is
            // never echoed.
            if (splits.length != 2 || StringUtils.isBlank(splits[0]) || StringUtils.isBlank(splits[1])) {
                LOGGER.error("Invalid split data: expected two non-blank parts. Separator: {}", splitter);
                throw new RuntimeException("Invalid split data: expected two non-blank parts. Separator: " + splitter);
            }
            // Trimming happens only after the blank check, so surrounding spaces are allowed but
            // whitespace-only parts are not.
            newUsername = splits[0].trim();
            newPassword = splits[1].trim();
        }

        return Credential.withCredentials(newUsername, new Password(newPassword));
    }

    /**
     * Get the prefix path for secret keys.
     * Subclasses should override this to return their configured prefix.
     *
     * @return The prefix path for secret keys, or empty string if none
     */
    default String getKeyPrefix() {
        return "";
    }

    /**
     * Transform the entity name before passing to the provider for operations.
     * This applies the configured prefix path to secret keys.
     *
     * @param serviceAccountId The original entity identifier
     * @return The transformed key with prefix applied
     */
    default String transformKey(final String serviceAccountId) {
        // The prefix is joined without any separator, e.g. prefix "kafka/" and id "sa-1" give
        // "kafka/sa-1".
        return getKeyPrefix() + serviceAccountId;
    }

    /**
     * Any exception from the provider, including a null provider, is logged and turned into false,
     * so callers see failure only through the return value. The same holds for updateSecret and
     * createSecret.
     */
    default Boolean deleteSecret(final String serviceAccountId) {
        try {
            getProvider().deleteSecret(transformKey(serviceAccountId));
            return true;
        } catch (Exception e) {
            LOGGER.error("Error while deleting secret {}", serviceAccountId, e);
            return false;
        }
    }

    default Boolean updateSecret(final String serviceAccountId, final String jsonData) {
        try {
            getProvider().updateSecret(transformKey(serviceAccountId), jsonData);
            return true;
        } catch (Exception e) {
            LOGGER.error("Error while updating secret {}", serviceAccountId, e);
            return false;
        }
    }

    default Boolean createSecret(final String serviceAccountId, final String jsonData) {
        try {
            getProvider().createSecret(transformKey(serviceAccountId), jsonData);
            return true;
        } catch (Exception e) {
            LOGGER.error("Error while creating secret {}", serviceAccountId, e);
            return false;
        }
    }
}
