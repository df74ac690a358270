/*
 * Serves admin endpoints over the JDK HttpServer, with routes fixed before start. Handlers
 * registered through addPathHandler become one server context each when start runs, and dispatch
 * wraps every handler. A single daemon thread handles requests one at a time. close stops the
 * server and that executor, and boundPort reports the port actually bound, or -1 when no server is
 * running.
 */
package io.confluent.gateway.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.confluent.gateway.config.admin.HttpServerConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimal HTTP listener for gateway admin endpoints.
 *
 * <p>The static path-to-handler routing is composed before {@link #start()} via
 * {@link #addPathHandler(String, HttpHandler)}. Only {@code GET} requests on an exact
 * registered path are passed to a handler. The listener does not create any endpoints itself.
 */
class GatewayHttpManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger("io.confluent.gateway.StartupShutdownLogger");

    /**
     * A response length of -1 tells HttpServer that no response body follows the headers.
     */
    private static final int NO_RESPONSE_BODY = -1;

    private final HttpServerConfig config;
    /**
     * Insertion order decides the order of context creation and of the paths in the start log.
     * Registering the same path twice keeps only the later handler.
     */
    private final Map<String, HttpHandler> pathHandlers = new LinkedHashMap<>();
    private HttpServer server;

    GatewayHttpManager(HttpServerConfig config) {
        this.config = config;
    }

    /**
     * Must be called before start; contexts are created only there, so later additions are never
     * served.
     */
    GatewayHttpManager addPathHandler(String path, HttpHandler handler) {
        pathHandlers.put(path, handler);
        return this;
    }

    synchronized void start() throws IOException {
        if (!config.enabled()) {
            log.info("Gateway HTTP manager is disabled; not starting.");
            return;
        }
        // A backlog of 0 lets the server use the system default.
        HttpServer httpServer = HttpServer.create(
            new InetSocketAddress(config.bindAddress(), config.port()), 0
        );
        // HttpServer matches contexts by path prefix, which is why dispatch re-checks the exact
        // path.
        pathHandlers.forEach((path, handler) ->
            httpServer.createContext(path, exchange -> dispatch(path, handler, exchange))
        );
        httpServer.setExecutor(Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "gateway-http-manager");
            thread.setDaemon(true);
            return thread;
        }));
        httpServer.start();
        this.server = httpServer;
        log.info(
            "Started gateway HTTP manager on http://{}:{} with paths {}",
            config.bindAddress(), config.port(), pathHandlers.keySet()
        );
    }

    private static void dispatch(String path, HttpHandler handler, HttpExchange exchange)
        throws IOException {
        try {
            // For example, a context for /status also receives /status/x, which is answered here
            // with 404.
            if (!path.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, NO_RESPONSE_BODY);
                return;
            }
            // Any other method, including HEAD, gets 405 without reaching the handler.
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, NO_RESPONSE_BODY);
                return;
            }
            handler.handle(exchange);
        } finally {
            // Closing in finally releases the exchange even when the handler throws.
            exchange.close();
        }
    }

    synchronized int boundPort() {
        // With a configured port of 0 this returns the port the OS chose; it is -1 before start,
        // when disabled, or after close.
        return server == null ? -1 : server.getAddress().getPort();
    }

    @Override
    public synchronized void close() {
        if (server != null) {
            // A delay of 0 stops without waiting for in-flight exchanges. The cast holds because
            // start installed an ExecutorService.
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdown();
            // Clearing the field makes repeated close calls no-ops and makes boundPort return -1.
            server = null;
            log.info("Stopped gateway HTTP manager.");
        }
    }
}
