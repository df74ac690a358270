/*
 * Pairs a username with an optional password; the compact constructor rejects a null, empty or
 * whitespace-only username, so every built instance carries a real name.
 */
package io.confluent.gateway.filter.authswap.secretstore;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.config.types.Password;

public record Credential(String username, Optional<Password> password) {

    public Credential {
        if (StringUtils.isBlank(username)) {
            throw new IllegalArgumentException("Username cannot be null or blank");
        }
    }

    public static Credential withUsername(final String username) {
        return new Credential(username, Optional.empty());
    }

    public static Credential withCredentials(final String username, final Password password) {
        // A null password becomes an empty Optional instead of failing.
        return new Credential(username, Optional.ofNullable(password));
    }
}
