/*
 * Runs HostPortValidator over host:port endpoints. Valid IPv4, bracketed IPv6, long DNS and IDN
 * hosts pass, and each malformed form fails with IllegalArgumentException and a specific reason.
 */
package io.confluent.gateway.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class HostPortValidatorTest {

  /**
   * Ports 1 and 65535 pass as the inclusive bounds, and a non-ASCII label is accepted.
   */
  @ParameterizedTest
  @ValueSource(strings = {"203.0.113.1:9093", "[2001:db8::1]:9094", "broker.kafka.example.com:65535", "bücher.example:1"})
  void ipv4Ipv6AndDnsEndpointsPass(String endpoint) {
    HostPortValidator.validate(endpoint);
  }

  /**
   * An unbracketed IPv6 address is split at its last colon and fails as a DNS label. Ports 0 and
   * 65536 sit just outside the accepted range of 1 to 65535.
   */
  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
      "2001:db8::1:9092 | Illegal DNS label: 2001:db8::1",
      "[::1]9092        | IPv6 literal must be [addr]:port",
      "[::g]:9092       | Invalid IPv6 literal",
      "[::1]:           | Port is empty",
      "host:            | Endpoint must be <host>:<port>",
      ":9092            | Endpoint must be <host>:<port>",
      "host:90x         | Port must be numeric",
      "host:65536       | Port out of range: 65536",
      "host:0           | Port out of range: 0",
      "-host.com:9092   | Illegal DNS label: -host"})
  void malformedEndpointsAreRejectedWithTheirReason(String endpoint, String reason) {
    // Every reason is prefixed with "Invalid endpoint format: ".
    assertEquals("Invalid endpoint format: " + reason,
        assertThrows(IllegalArgumentException.class, () -> HostPortValidator.validate(endpoint)).getMessage());
  }
}
