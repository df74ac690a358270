/*
 * Abstracts how the license-verification public key is obtained, so LicenseVerifier can take a
 * non-default resolver.
 */
package io.confluent.gateway.license;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

public interface LicenseKeyResolver {
  PublicKey resolve() throws NoSuchAlgorithmException, IOException, InvalidKeySpecException;
}
