/*
 * Checks signed license tokens against a public key resolved once, at construction, from a
 * LicenseKeyResolver. The file overload reads the file line by line, drops blank lines and hands
 * the rest to the list overload. The list overload skips blank lines and lines starting with '#',
 * and keeps the claims of each token that License.verify accepts. Failures are logged and become
 * an empty list or a dropped token instead of an exception.
 */
package io.confluent.gateway.license;

import io.confluent.license.License;

import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwt.JwtClaims;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseVerifier {
  private static final Logger LOGGER = LoggerFactory.getLogger(LicenseVerifier.class);

  /**
   * Stays null when the resolver throws or returns null; both verify methods then return an empty
   * list.
   */
  private PublicKey publicKey = null;

  public LicenseVerifier() {
    this(new DefaultLicenseKeyResolver());
  }

  public LicenseVerifier(LicenseKeyResolver licenseKeyResolver) {
    try {
      // Resolver exceptions are caught and logged, so the verifier is still built, only unable to
      // verify anything.
      publicKey = licenseKeyResolver.resolve();
      if (publicKey != null) {
        LOGGER.info("Resolved public key algorithm: {}", publicKey.getAlgorithm());
      }
    } catch (Exception ex) {
      LOGGER.warn("Unable to resolve public key", ex);
    }
  }

  public List<JwtClaims> verify(File licenseFile) {
    if (publicKey == null) {
      return List.of();
    }

    if (licenseFile == null || !licenseFile.exists()) {
      LOGGER.info("License file does not exist: {}", licenseFile);
      return List.of();
    }

    try (Stream<String> licenseTokens = Files.lines(licenseFile.toPath())) {
      List<String> tokens = licenseTokens.filter(StringUtils::isNotBlank)
          .collect(Collectors.toList());
      LOGGER.info("Found {} license token(s)", tokens.size());
      return verify(tokens);
    } catch (Exception ex) {
      LOGGER.warn("Failed to read license file: {}", licenseFile, ex);
      return List.of();
    }
  }

  public List<JwtClaims> verify(List<String> licenseTokens) {
    if (publicKey == null) {
      return List.of();
    }

    return licenseTokens.stream().filter(StringUtils::isNotBlank)
        .filter(token -> !token.startsWith("#"))
        .map(token -> {
          try {
            JwtClaims claims = License.verify(publicKey, token);
            LOGGER.info("Found license token issued by {}", claims.getIssuer());
            return claims;
          } catch (Exception ex) {
            // A failing token is logged only by its exception class and mapped to null, which the
            // next filter removes, so one bad token does not drop the others.
            LOGGER.info("Failed to parse and verify license token {}", ex.getClass());
            LOGGER.debug("LicenseError: ", ex);
            return null;
          }
        }).filter(Objects::nonNull).collect(Collectors.toList());
  }
}
