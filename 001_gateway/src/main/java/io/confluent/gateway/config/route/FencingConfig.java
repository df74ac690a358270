package io.confluent.gateway.config.route;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A route's {@code fence:} block, handed to the fencing filter as its config.
 *
 * @param scope        The scope of requests to block (ALL or NONE).
 * @param errorCode    The Kafka error name returned to clients, e.g. BROKER_NOT_AVAILABLE.
 * @param errorMessage The error message returned to clients.
 */
public record FencingConfig(
    @JsonProperty String scope,
    @JsonProperty String errorCode,
    @JsonProperty String errorMessage
) {

  /**
   * Only the values that are set are written, so the filter applies its own defaults.
   */
  public Map<String, Object> toMap() {
    var map = new LinkedHashMap<String, Object>();
    if (scope != null) {
      map.put("scope", scope);
    }
    if (errorCode != null) {
      map.put("errorCode", errorCode);
    }
    if (errorMessage != null) {
      map.put("errorMessage", errorMessage);
    }
    return map;
  }
}
