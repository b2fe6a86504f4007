/*
 * Runs a JDK HTTP server on the loopback interface for as long as a test holds it open. A request
 * path is answered from the pages map first, then from the matching file under src/main/assets,
 * and anything else gets a 404. /slow.wav is handled apart: its download stays incomplete until
 * the gate opens. Closing opens the gate and stops the server.
 */
package com.mivorio.dev936288.app1072780;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The local media server the playlists' remote addresses name (127.0.0.1:8765): serves the app's
 * assets as remote files and playlists, and any page a test puts (a stream's status page).
 */
final class MediaServer implements AutoCloseable {
    static final String BASE = "http://127.0.0.1:8765";

    /** /slow.wav sends 1 MB of its 3 MB, then waits for this gate. */
    static final String SLOW = BASE + "/slow.wav";
    /**
     * close() counts this down, so a handler still waiting on it can end.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Maps a path to an HTML body; tests fill it, and it is checked before the assets, so an entry
     * hides an asset with the same path.
     */
    final Map<String, String> pages = new HashMap<>();
    private final HttpServer server;

    MediaServer() throws IOException {
        // Backlog 0 leaves the queue length to the system default; a second server made while one
        // is open cannot bind the same port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Resolved against the working directory, so the server finds assets only when run
            // from the project root.
            Path file = Paths.get("src/main/assets", path);
            byte[] body;
            if (path.equals("/slow.wav")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                // Declares 3 << 20 bytes (3 MiB); 1 << 20 (1 MiB) goes out first and the remaining
                // 2 << 20 (2 MiB) after the gate.
                exchange.sendResponseHeaders(200, 3 << 20);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[1 << 20]);
                    out.flush();
                    gate.await();
                    out.write(new byte[2 << 20]);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
                // Returns early because the body is already sent, skipping the common response
                // below.
                return;
            } else if (pages.containsKey(path)) {
                body = pages.get(path).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
            } else if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                // ".m3u" files are served as audio/x-mpegurl and every other asset as audio/wav.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/wav");
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        // Opening the gate before stopping lets a handler blocked on slow.wav finish; stop(0) does
        // not wait for open exchanges.
        gate.countDown();
        server.stop(0);
    }
}
