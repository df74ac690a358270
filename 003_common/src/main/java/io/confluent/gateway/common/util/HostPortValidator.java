package io.confluent.gateway.common.util;

import java.net.IDN;
import java.util.regex.Pattern;

/**
 * <p>Validates that an endpoint string matches <code>host:port</code> notation.</p>
 *
 * <p>Accepts:
 * <ul>
 *   <li>IPv4   – <code>203.0.113.1:9093</code></li>
 *   <li>IPv6   – <code>[2001:db8::1]:9094</code></li>
 *   <li>DNS    – <code>broker.kafka.example.com:9095</code></li>
 * </ul></p>
 *
 * <p>Rejects:
 * <ul>
 *   <li>any IPv6 literal not wrapped in <code>[…]</code></li>
 *   <li>DNS labels that break RFC 1123 / IDNA rules</li>
 *   <li>ports ≤ 0 or &gt; 65 535</li>
 * </ul></p>
 *
 * <p>Call {@link #validate(String)} – it returns only if the input is OK, otherwise throws
 * {@link IllegalArgumentException}.</p>
 */
public final class HostPortValidator {

    private HostPortValidator() {
        /* no-op */
    }

    /* ---------------- patterns ---------------- */

    private static final Pattern PORT_PATTERN =
            Pattern.compile("^[0-9]{1,5}$");

    private static final Pattern IPV4_PATTERN =
            Pattern.compile("^(?:\\d{1,3}\\.){3}\\d{1,3}$");

    private static final Pattern IPV6_HEX_PATTERN =
            Pattern.compile("^[0-9a-fA-F:.]+$");

    /* DNS labels: 1–63, a–z 0–9 '-', no leading/trailing '-' */
    private static final Pattern DNS_ASCII_LABEL =
            Pattern.compile("^[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?$");

    /* ---------------- public API ---------------- */
    /**
     * Validates a host:port string.
     * @param endpoint The endpoint string to validate.
     **/
    public static void validate(final String endpoint)
            throws IllegalArgumentException {

        if (endpoint == null) {
            throw new IllegalArgumentException("Endpoint is null");
        }

        // Parsing runs before any other check, so a malformed shape is reported before port or
        // host problems.
        final Parsed p = parseEndpoint(endpoint);
        /* port */
        validatePort(p.port());

        /* IPv6 literal: characters already checked during parsing */
        if (p.isIpv6Literal) {
            // Bracketed hosts skip the IPv4 and DNS checks entirely.
            return;
        }

        /* IPv4? */
        if (isValidIpv4(p.host)) {
            return;
        }

        /* fallback: DNS / host-name path */
        validateDns(p.host);
    }

    /* ---------------- internals ---------------- */

    private static void validatePort(final String portPart) {
        if (portPart == null || portPart.isEmpty()) {
            fail("Port is empty");
        }
        // At most 5 digits are allowed, so parseInt cannot overflow. For example, 99999 parses and
        // is then rejected by the range check.
        if (!PORT_PATTERN.matcher(portPart).matches()) {
            fail("Port must be numeric");
        }
        final int port = Integer.parseInt(portPart);
        if (port < 1 || port > 65_535) {
            fail("Port out of range: " + port);
        }
    }

    private static boolean isValidIpv4(final String host) {
        return IPV4_PATTERN.matcher(host).matches();
    }

    private static void validateDns(final String host) {
        final String ascii;
        try {
            ascii = IDN.toASCII(host, IDN.ALLOW_UNASSIGNED);
        } catch (IllegalArgumentException ex) {
            fail("Invalid internationalised domain name: " + ex.getMessage());
            // This return is never reached, because fail always throws. It is needed because the
            // compiler cannot tell that ascii is definitely assigned otherwise.
            return; // unreachable
        }

        // String.split drops trailing empty strings, so a single trailing dot ("a.b.") produces
        // labels a and b and is accepted.
        for (final String label : ascii.split("\\.")) {
            if (!DNS_ASCII_LABEL.matcher(label).matches()) {
                fail("Illegal DNS label: " + label);
            }
        }
        if (ascii.contains("..")) {
            fail("Consecutive dots are not allowed in DNS names");
        }
    }

    /* ---------------- endpoint parsing ---------------- */

    /** Lightweight container for host & port parts. */
    record Parsed(String host, String port, boolean isIpv6Literal) {}

    private static Parsed parseEndpoint(final String endpoint) {
        /* IPv6 literal enclosed in [] */
        if (endpoint.startsWith("[")) {
            final int close = endpoint.indexOf(']');
            // There must be a ':' directly after ']' with no gap. For "[::1]:" this check passes,
            // and the empty port is then rejected by validatePort.
            if (close < 0 || close >= endpoint.length() - 1
                    || endpoint.charAt(close + 1) != ':') {
                fail("IPv6 literal must be [addr]:port");
            }
            final String host = endpoint.substring(1, close);
            if (!IPV6_HEX_PATTERN.matcher(host).matches()) {
                fail("Invalid IPv6 literal");
            }
            final String port = endpoint.substring(close + 2);
            return new Parsed(host, port, true);
        }

        /* common IPv4 / DNS */
        final int colon = endpoint.lastIndexOf(':');
        // The last colon is used, so "::1:9092" yields host "::1", which then fails as a DNS name.
        // A colon at index 0 means an empty host.
        if (colon < 1 || colon == endpoint.length() - 1) {
            fail("Endpoint must be <host>:<port>");
        }
        final String host = endpoint.substring(0, colon);
        final String port = endpoint.substring(colon + 1);
        return new Parsed(host, port, false);
    }

    /**
     * Every validation failure surfaces as IllegalArgumentException with this common prefix.
     */
    private static void fail(final String message) {
        throw new IllegalArgumentException("Invalid endpoint format: " + message);
    }
}
