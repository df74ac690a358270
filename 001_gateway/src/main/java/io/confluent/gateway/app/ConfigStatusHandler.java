/*
 * Serves the gateway's current config status through the JDK HTTP server. Each request reads one
 * snapshot from the shared holder, puts its config id and apply time into a small ordered map, and
 * writes that map as JSON with a 200 status and an exact content length.
 */
package io.confluent.gateway.app;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers {@code GET /config} with the current config status as JSON.
 */
class ConfigStatusHandler implements HttpHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ConfigStatusHolder holder;

    ConfigStatusHandler(ConfigStatusHolder holder) {
        this.holder = holder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Both fields are taken from one snapshot record, so an update racing with this request
        // cannot mix an old id with a new time.
        ConfigStatusSnapshot snapshot = holder.current();
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("configId", snapshot.configId());
        // Instant.toString gives ISO-8601 text, which Instant.parse reads back to the same
        // instant.
        status.put("appliedAt", snapshot.appliedAt().toString());
        byte[] body = MAPPER.writeValueAsBytes(status);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
