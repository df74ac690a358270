package io.confluent.gateway.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SaslClientTest {

  @Test
  void refreshWindowFractionsBelowOneAreKeptAndMissingOnesDefaulted() {
    SaslClient sasl = SaslClient.builder().mechanism("PLAIN").refreshWindowFactor(0.5).build();

    assertEquals(List.of(0.5, 0.05), List.of(sasl.refreshWindowFactor(), sasl.refreshWindowJitter()));
  }
}
