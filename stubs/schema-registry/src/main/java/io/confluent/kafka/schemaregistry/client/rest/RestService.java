// Stand-in for the schema-registry client's REST transport (HttpURLConnection, JSON bodies).
package io.confluent.kafka.schemaregistry.client.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RestService {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final Set<Integer> RETRIABLE = Set.of(408, 429, 502, 503, 504);
  private static final int TIMEOUT_MS = 10_000;

  private final List<String> baseUrls;
  private final Map<String, String> httpHeaders;

  public RestService(List<String> baseUrls, Map<String, String> httpHeaders) {
    if (baseUrls.isEmpty()) {
      throw new IllegalArgumentException("No schema registry URL given");
    }
    this.baseUrls = baseUrls;
    this.httpHeaders = httpHeaders;
  }

  /** Timeouts, throttling and unavailable gateways or servers may succeed when tried again. */
  public static boolean isRestClientExceptionRetriable(RestClientException e) {
    return RETRIABLE.contains(e.getStatus());
  }

  /**
   * Sends a request to each URL in turn until one answers; the last transport failure is thrown
   * when none does. An error answer throws RestClientException with its status.
   */
  public JsonNode request(String method, String path, JsonNode body) throws IOException, RestClientException {
    IOException last = null;
    // Each call starts again from the first URL and tries each URL once, while the library's
    // RestService moves a failing URL to the back of its list.
    for (String baseUrl : baseUrls) {
      try {
        return send(baseUrl.replaceAll("/+$", "") + path, method, body);
      } catch (IOException e) {
        last = e;
      }
    }
    throw last;
  }

  private JsonNode send(String url, String method, JsonNode body) throws IOException, RestClientException {
    HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
    try {
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setReadTimeout(TIMEOUT_MS);
      conn.setRequestMethod(method);
      conn.setRequestProperty("Accept", "application/json");
      httpHeaders.forEach(conn::setRequestProperty);
      if (body != null) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
          MAPPER.writeValue(out, body);
        }
      }
      int status = conn.getResponseCode();
      if (status >= 400) {
        JsonNode error;
        try {
          error = readJson(conn.getErrorStream());
        } catch (IOException e) {
          error = MAPPER.createObjectNode();
        }
        throw new RestClientException(error.path("message").asText("HTTP " + status), status,
            error.path("error_code").asInt(status * 100));
      }
      return readJson(conn.getInputStream());
    } finally {
      conn.disconnect();
    }
  }

  private static JsonNode readJson(InputStream in) throws IOException {
    if (in == null) {
      return MAPPER.createObjectNode();
    }
    try (in) {
      byte[] bytes = in.readAllBytes();
      return bytes.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(bytes);
    }
  }
}
