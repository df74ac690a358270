/*
 * Supplies a password read from a file named in configuration under the key file. The path is
 * checked and trimmed at construction, but the file is read only inside getPassword, so each call
 * rereads it and picks up changes on disk.
 */
package io.confluent.gateway.config.secret;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.common.util.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record FilePasswordProvider(@JsonProperty(value = "file", required = true) @NonNull String passwordFile) implements PasswordProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(FilePasswordProvider.class);

  public FilePasswordProvider {
    // A null path fails with NullPointerException and a blank one with
    // GatewayConfigParseException; only after both checks is the stored value trimmed, so "
    // /run/pw " becomes "/run/pw".
    Objects.requireNonNull(passwordFile, "Password file path cannot be null");

    if (StringUtils.isBlank(passwordFile)) {
      throw new GatewayConfigParseException("Password file path cannot be empty");
    }

    passwordFile = passwordFile.trim();
  }

  @Override
  public String getPassword() {
    Path filePath = Paths.get(passwordFile);
    try (BufferedReader reader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
      // Only the first line is used and later lines are ignored; a completely empty file makes
      // readLine return null, while a file whose first line is empty yields an empty string.
      String password = reader.readLine();

      if (password == null) {
        throw new GatewayConfigParseException("Password file is empty or contains no readable content: " + passwordFile);
      }

      // Trailing spaces are dropped but leading ones are kept, so a first line "  pw  " returns "
      // pw".
      return password.stripTrailing();
    } catch (NoSuchFileException e) {
      throw new GatewayConfigParseException(
              "Password file not found: "
                      + passwordFile
                      + ". Ensure the file exists and is readable by the Gateway process.",
              e);
    } catch (SecurityException e) {
      throw new GatewayConfigParseException(
              "Access denied reading password file: "
                      + passwordFile
                      + ". Check file permissions and process ownership.",
              e);
    } catch (IOException e) {
      throw new GatewayConfigParseException("Error reading password file: "
                                            + passwordFile
                                            + ". Check file integrity and disk space.",
                                            e);
    } catch (Exception e) {
      throw new GatewayConfigParseException("Unexpected error reading password file: " + passwordFile, e);
    }
  }

  @Override
  public void validate() {
    // The readability check runs first, so a missing file gets this message; the interface default
    // then reads the file through getPassword and rejects a null or whitespace-only result.
    if (!FileUtil.isFileReadable(passwordFile)) {
      throw new GatewayConfigParseException("Password file does not exist or not readable: " + passwordFile);
    }
    PasswordProvider.super.validate();
  }

  @Override
  @NonNull
  public String toString() {
    // Prints only the path, never the file's content.
    return String.format("FilePasswordProvider[file=%s]", passwordFile);
  }

  @JsonProperty(value = "file", required = true)
  @NonNull
  public String passwordFile() {
    return passwordFile;
  }
}
