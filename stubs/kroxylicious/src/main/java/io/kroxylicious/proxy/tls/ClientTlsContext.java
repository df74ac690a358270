// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.tls;

import java.security.cert.X509Certificate;
import java.util.Optional;

public interface ClientTlsContext {

    Optional<X509Certificate> clientCertificate();
}
