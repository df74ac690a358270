// Stand-in for the license library: no public key is shipped, so no license token can be verified.
package io.confluent.license;

import java.io.IOException;
import java.security.PublicKey;

import org.jose4j.jwt.JwtClaims;

public final class License {

    private License() {
    }

    public static PublicKey loadPublicKey() throws IOException {
        throw new IOException("No license public key is available");
    }

    public static JwtClaims verify(PublicKey publicKey, String token) throws InvalidLicenseException {
        throw new InvalidLicenseException("License token cannot be verified");
    }
}
