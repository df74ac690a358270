/*
 * Supplies the license-verification public key by delegating to the License library's
 * loadPublicKey and passing any loading or parsing exception to the caller.
 */
package io.confluent.gateway.license;

import io.confluent.license.License;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

public class DefaultLicenseKeyResolver implements LicenseKeyResolver {
  @Override
  public PublicKey resolve() throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
    return License.loadPublicKey();
  }
}
