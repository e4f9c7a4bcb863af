/*
 * Serves two fixed HTTP responses until closed: the beep from a local asset and a constant status
 * page that never changes, unlike a live Shoutcast 7.html.
 */
package com.mivorio.dev711371.app906305;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the outside tone server that the Chimes playlist names, on this machine at
 * localhost:18471: the beep download, served from the project's own asset file, and the live
 * stream's Shoutcast status page. Run from the project root with
 * {@code java stubs/com/mivorio/dev711371/app906305/ToneServer.java}; the tests start it too.
 */
final class ToneServer implements AutoCloseable {
    static final String STATUS_PAGE =
            "<html><body>12,1,30,100,9,128,Test Card - Tone Radio</body></html>";
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        new ToneServer();
        System.out.println("Tone server on http://localhost:18471/");
    }

    ToneServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 18471), 0);
        serve("/tones/beep.wav", "audio/wav", asset("chime.wav"));
        serve("/7.html", "text/html", STATUS_PAGE.getBytes("UTF-8"));
        server.start();
    }

    static byte[] asset(String name) throws IOException {
        return Files.readAllBytes(Paths.get("src/main/assets", name));
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
