/*
 * Starts the HTTP manager on a loopback port with the config status handler and checks the
 * replies. It expects a JSON content type, the holder's id and apply time, a fresh id after an
 * update, 405 for POST and 404 for a deeper path.
 */
package io.confluent.gateway.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.gateway.config.admin.HttpServerConfig;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class GatewayHttpManagerTest {

    private final HttpClient client = HttpClient.newHttpClient();

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void configEndpointAnswersTheCurrentConfigId() throws Exception {
        int port;
        // The config record refuses port 0, so a free port is picked here.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ConfigStatusHolder holder = new ConfigStatusHolder("c1");
        try (GatewayHttpManager manager = new GatewayHttpManager(new HttpServerConfig(true, "127.0.0.1", port))
                .addPathHandler("/config", new ConfigStatusHandler(holder))) {
            manager.start();
            URI uri = URI.create("http://127.0.0.1:" + manager.boundPort() + "/config");

            HttpResponse<String> response = send(HttpRequest.newBuilder(uri));
            assertEquals(200, response.statusCode());
            assertEquals("application/json", response.headers().firstValue("Content-Type").orElse(""));
            JsonNode body = new ObjectMapper().readTree(response.body());
            assertEquals("c1", body.path("configId").asText());
            // The time survives the round trip because it is written as ISO-8601 text that
            // Instant.parse reads back exactly.
            assertEquals(holder.current().appliedAt(), Instant.parse(body.path("appliedAt").asText()));

            // No restart is needed: the handler reads the holder on every request.
            holder.update("c2");
            assertEquals("c2", new ObjectMapper().readTree(send(HttpRequest.newBuilder(uri)).body()).path("configId").asText());

            // The handler never checks the method or path and always answers 200, so these 405 and
            // 404 replies come from the manager.
            assertEquals(405, send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.noBody())).statusCode());
            assertEquals(404, send(HttpRequest.newBuilder(uri.resolve("/config/x"))).statusCode());
        }
    }
}
