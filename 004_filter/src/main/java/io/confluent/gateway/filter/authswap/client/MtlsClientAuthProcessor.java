package io.confluent.gateway.filter.authswap.client;

import io.confluent.gateway.common.security.Ssl;
import io.confluent.gateway.filter.authswap.Session;
import io.confluent.gateway.filter.authswap.metrics.AuthMetricsRecorder;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.authentication.Principal;
import io.kroxylicious.proxy.authentication.Subject;
import io.kroxylicious.proxy.authentication.User;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.common.security.ssl.SslPrincipalMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client authentication processor for mTLS (mutual TLS) client authentication.
 * Extracts client identity directly from the TLS certificate
 * The certificate itself has already been validated by the TLS handshake,
 * so no Kafka-level authentication protocol is needed.
 *
 */
public class MtlsClientAuthProcessor extends AbstractClientAuthProcessor {

    private static final String ANONYMOUS = "ANONYMOUS";

    private static final String TLS_AUTH_MECHANISM = "TLS";

    private static final Logger LOGGER = LoggerFactory.getLogger(MtlsClientAuthProcessor.class);

    private final SslPrincipalMapper sslPrincipalMapper;

    /**
     * Stays false until the first authenticate call completes without an exception, then stays
     * true. A failed attempt leaves it false, so the next non-SASL request is intercepted again.
     */
    private boolean identityResolved;

    /**
     * Creates a new mTLS client authentication processor.
     *
     * @param session the authentication session
     * @param recorder the metrics recorder
     * @param ssl the SSL configuration for principal mapping rules
     */
    public MtlsClientAuthProcessor(Session session, AuthMetricsRecorder recorder, Ssl ssl) {
        super(session, recorder);
        // The principal mapping rules are parsed once here rather than on every request.
        this.sslPrincipalMapper = SslPrincipalMapper.fromRules(ssl.principalMappingRules());
    }

    /**
     * {@inheritDoc}
     *
     * <p>For mTLS authentication,
     * Extracts client identity from the TLS certificate,
     * then fires clientSaslAuthenticationSuccess with the resolved identity.
     * SASL requests are rejected.
     */
    @Override
    public CompletionStage<AuthResult> authenticate(ApiKeys apiKey, RequestHeaderData header,
                                                    ApiMessage request, FilterContext context) {
        // SASL requests are rejected even after the identity is resolved, because they are always
        // intercepted. Each rejected request counts as a separate failure.
        if (apiKey == ApiKeys.SASL_HANDSHAKE || apiKey == ApiKeys.SASL_AUTHENTICATE) {
            recorder.incrementClientAuthFailure(context.getVirtualClusterName());
            return CompletableFuture.completedStage(AuthResult.failure(new Throwable("SASL Handshake and Authenticate " +
                    "requests are not supported for mTLS authentication."), Errors.UNKNOWN_SERVER_ERROR.code()));
        }
        try {
            String clientId = resolveClientIdFromCertificate(context);
            setIncomingClientId(clientId);
            // The identity is reported to the proxy before the metrics and the flag are updated.
            // If this throws, only the failure metric is recorded.
            context.clientSaslAuthenticationSuccess(TLS_AUTH_MECHANISM, new Subject(new Principal[]{new User(clientId)}));
            if (ANONYMOUS.equals(clientId)) {
                recorder.incrementAnonymousClient(context.getVirtualClusterName());
            }
            recorder.incrementClientAuthSuccess(context.getVirtualClusterName());
            // Set last so that any exception above leaves the identity unresolved.
            identityResolved = true;
        } catch (RuntimeException e) {
            recorder.incrementClientAuthFailure(context.getVirtualClusterName());
            return CompletableFuture.completedStage(AuthResult.failure(e, Errors.UNKNOWN_SERVER_ERROR.code()));
        }

        // Returns the client ID stored a few lines above.
        return CompletableFuture.completedStage(AuthResult.success(getIncomingClientId()));
    }

    @Override
    protected boolean shouldInterceptForAuthentication(ApiKeys apiKey, short apiVersion) {
        // SASL requests are always intercepted so that they can be rejected
        if (apiKey == ApiKeys.SASL_HANDSHAKE || apiKey == ApiKeys.SASL_AUTHENTICATE) {
            return true;
        }
        // Once resolved, ordinary requests are no longer intercepted. The identity is therefore
        // set on the first non-SASL request only.
        return !identityResolved;
    }

    @Override
    protected boolean shouldInterceptForReAuthentication(ApiKeys apiKey, short apiVersion) {
        // Re-authentication is never intercepted for mTLS
        return false;
    }

    /**
     * Extracts the client ID from the TLS certificate.
     *
     * @return the mapped client identity from the certificate, or ANONYMOUS if there is none
     */
    private String resolveClientIdFromCertificate(FilterContext context) {
        // A connection without TLS is an error, while a TLS connection without a client
        // certificate maps to ANONYMOUS.
        return context.clientTlsContext()
                .orElseThrow(() -> {
                    LOGGER.error("mTLS to SASL authswap not supported for non tls client connection, for channel:{}", context.channelDescriptor());
                    return new PluginConfigurationException("mTLS to SASL authswap not supported for non tls client connection");
                })
                .clientCertificate()
                .map(cert -> {
                    String subjectName = cert.getSubjectX500Principal().getName();
                    if (subjectName == null) {
                        // A null subject name is treated the same as having no certificate.
                        return ANONYMOUS;
                    } else {
                        try {
                            // The configured rules turn the subject distinguished name into the
                            // client ID.
                            return sslPrincipalMapper.getName(subjectName);
                        } catch (IOException e) {
                            LOGGER.error("Failed to map name for subject: {}, based on SSL principal mapping rules, for channel: {}",
                                    subjectName, context.channelDescriptor());
                            // The IOException is wrapped as unchecked because the map lambda
                            // cannot throw checked exceptions. The catch in authenticate turns it
                            // into a failure result.
                            throw new RuntimeException("Failed to map name for " + subjectName + " based on SSL principal mapping rules", e);
                        }
                    }
                }).orElse(ANONYMOUS);
    }
}
