package io.confluent.gateway.common.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * Utility class for common configuration operations.
 * Provides static utility methods for handling null values,
 * providing default values, and other common configuration operations.
 */
public final class ConfigUtil {

  private ConfigUtil() {
    throw new AssertionError("ConfigUtil class should not be instantiated");
  }

  /**
   * A value counts as positive by its double value, so a fraction such as 0.5 is kept.
   */
  public static <T extends Number> T defaultIfNullOrNonPositive(T value, T defaultValue) {
    return Optional.ofNullable(value)
        .filter(v -> v.doubleValue() > 0)
        .orElse(defaultValue);
  }

  /**
   * The long value is tested, so -0.5 truncates to 0 and is kept rather than defaulted.
   */
  public static <T extends Number> T defaultIfNullOrNegative(T value, T defaultValue) {
    return Optional.ofNullable(value)
        .filter(v -> v.longValue() >= 0)
        .orElse(defaultValue);
  }

  /**
   * Whitespace-only strings are also replaced. A non-blank value is returned untrimmed.
   */
  public static String defaultIfNullOrEmpty(String value, String defaultValue) {
    return Optional.ofNullable(value)
        .filter(v -> !v.trim().isEmpty())
        .orElse(defaultValue);
  }

  public static Boolean defaultIfNull(Boolean value, Boolean defaultValue) {
    return Optional.ofNullable(value)
        .orElse(defaultValue);
  }

  /**
   * Reads the content of a file as a String.
   *
   * @param filePath The path to the file to read
   * @return The file content as a String
   * @throws IllegalArgumentException If the file cannot be read
   */
  public static String readFileContent(String filePath) {
    try {
      return Files.readString(Paths.get(filePath));
    } catch (IOException e) {
      // IOException is turned into an unchecked exception, so record constructors and builders can
      // call this without a throws clause.
      throw new IllegalArgumentException("Failed to read file: " + filePath, e);
    }
  }
}
