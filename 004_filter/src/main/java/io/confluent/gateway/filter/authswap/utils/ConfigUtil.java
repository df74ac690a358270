package io.confluent.gateway.filter.authswap.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * Utility class for common configuration operations.
 */
public final class ConfigUtil {
    
    /**
     * Private constructor to prevent instantiation.
     */
    private ConfigUtil() {
        // Throwing here also stops instantiation through reflection, not just through a direct
        // call.
        throw new AssertionError("ConfigUtil class should not be instantiated");
    }
    
    /**
     * Returns the provided value if it is greater than zero, otherwise returns the default value.
     *
     * <p>This method is useful for validating positive configuration values that should be
     * greater than zero. It works with any numeric type that implements {@link Number}.</p>
     *
     * @param value the value to test
     * @param defaultValue the default value to return if {@code value} is null or non-positive
     * @param <T> the numeric type (must extend {@link Number})
     * @return {@code value} if not null and greater than zero, otherwise {@code defaultValue}
     */
    public static <T extends Number> T defaultIfNullOrNonPositive(T value, T defaultValue) {
        // The test uses longValue(), so fractions are truncated first. For example, 0.5 becomes 0
        // and is treated as non-positive, so the default is returned.
        return Optional.ofNullable(value)
                .filter(v -> v.longValue() > 0)
                .orElse(defaultValue);
    }
    
    /**
     * Returns the provided value if it is greater than or equal to zero, otherwise returns the default value.
     *
     * <p>This method is useful for validating configuration values that allow zero but not negative values.</p>
     *
     * @param value the value to test
     * @param defaultValue the default value to return if {@code value} is null or negative
     * @param <T> the numeric type (must extend {@link Number})
     * @return {@code value} if not null and greater than or equal to zero, otherwise {@code defaultValue}
     */
    public static <T extends Number> T defaultIfNullOrNegative(T value, T defaultValue) {
        // Truncation also applies here: -0.5 becomes 0 and passes as non-negative, so -0.5 itself
        // is returned, not the default.
        return Optional.ofNullable(value)
                .filter(v -> v.longValue() >= 0)
                .orElse(defaultValue);
    }
    
    /**
     * Returns the provided string if it is not null or empty, otherwise returns the default value.
     *
     * <p>This method is useful for validating string configuration values that cannot be empty.
     * Whitespace-only strings are trimmed and then checked for emptiness.</p>
     *
     * @param value the string to test
     * @param defaultValue the default value to return if {@code value} is null or empty
     * @return {@code value} if not null and not empty (after trimming), otherwise {@code defaultValue}
     */
    public static String defaultIfNullOrEmpty(String value, String defaultValue) {
        // Trimming is used only for the emptiness check. " a " is returned with its spaces, and "
        // " yields the default.
        return Optional.ofNullable(value)
                .filter(v -> !v.trim().isEmpty())
                .orElse(defaultValue);
    }
    
    /**
     * Returns the provided Boolean if it is not null, otherwise returns the default value.
     *
     * <p>This method is useful for validating Boolean configuration values that cannot be null.</p>
     *
     * @param value the Boolean to test
     * @param defaultValue the default value to return if {@code value} is null
     * @return {@code value} if not null, otherwise {@code defaultValue}
     */
    public static Boolean defaultIfNull(Boolean value, Boolean defaultValue) {
        // The default is returned as given, so a null default gives null.
        return Optional.ofNullable(value)
                .orElse(defaultValue);
    }
    
    /**
     * Reads the content of a file and returns it as a string.
     * 
     * @param filePath the path to the file to read
     * @return the content of the file as a string
     * @throws IllegalArgumentException if an I/O error occurs reading from the file
     */
    public static String readFileContent(String filePath) {
        try {
            // Reads the whole file into memory as UTF-8. Malformed bytes raise an IOException,
            // which is wrapped below like any other read failure.
            return Files.readString(Paths.get(filePath));
        } catch (IOException e) {
            // Rethrown unchecked so callers need no throws clause. The path appears in the message
            // and the cause is kept.
            throw new IllegalArgumentException("Failed to read file: " + filePath, e);
        }
    }
}
