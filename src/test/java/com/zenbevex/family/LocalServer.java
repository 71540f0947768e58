package com.zenbevex.family;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server on this machine's loopback for the tests: serves the given bodies, the last one
 * given for a path, and a 404 for any other path.
 */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back. A backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves a body in chunks, pausing between them, so that a test can act while it is sent. */
    LocalServer serve(String path, String contentType, byte[] body, int chunks, long pauseMs) {
        try {
            // removeContext throws for a path that has no context yet, so the last serve for a
            // path replaces any earlier one.
            server.removeContext(path);
        } catch (IllegalArgumentException e) {
            // nothing was served there yet
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is sent up front, so the client knows the size before any chunk
            // arrives.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // max(1, ...) keeps the step positive when chunks exceeds the length. A remainder
                // goes out as an extra short chunk; for example, 10 bytes in 3 chunks go as 3, 3,
                // 3 and 1.
                int step = Math.max(1, body.length / chunks);
                for (int sent = 0; sent < body.length; sent += step) {
                    out.write(body, sent, Math.min(step, body.length - sent));
                    out.flush();
                    if (pauseMs > 0) {
                        Thread.sleep(pauseMs);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        return this;
    }

    LocalServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8), 1, 0);
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for exchanges still sending.
        server.stop(0);
    }
}
