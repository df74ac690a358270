// Stand-in for the license library's exception for a license that is refused.
package io.confluent.license;

public class InvalidLicenseException extends RuntimeException {

    public InvalidLicenseException(String message) {
        super(message);
    }
}
