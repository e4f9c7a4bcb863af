package com.mivorio.dev711371.app906305;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The tone server the Chimes playlist names, on this machine: the beep download and the live
 * stream's Shoutcast status page.
 */
final class ToneServer implements AutoCloseable {
    static final String STATUS_PAGE =
            "<html><body>12,1,30,100,9,128,Test Card - Tone Radio</body></html>";
    private final HttpServer server;

    ToneServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 18471), 0);
        serve("/tones/beep.wav", "audio/wav", asset("chime.wav"));
        serve("/7.html", "text/html", STATUS_PAGE.getBytes("UTF-8"));
        server.start();
    }

    static byte[] asset(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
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
