/*
 * Runs a local HTTP server that hands each request's path and UTF-8 body to a test's Answer, then
 * points destination.server at it. The Answer may return its own body or call through to the real
 * server with the same method, path, query and body. A thrown exception or an empty body comes
 * back as a 500 with no content.
 */
package ctrip.android.destination.strategy;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Stands between the module and the guide server stand-in, so that a test can hold or replace an
 * answer (not a test). Each request runs on its own thread.
 */
class Relay {
    interface Answer {
        /** The body to send back; server gives the stand-in's own answer. */
        String answer(String path, String body, Callable<String> server) throws Exception;
    }

    /** Points the module at a relay to the server. */
    static void start(String server, Answer answer) throws IOException {
        // Port 0 makes the OS pick a free port, which is read back when the property is set.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool gives each request its own thread, so an answer blocked on a latch does
        // not hold up later requests.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            byte[] out;
            try {
                out = answer.answer(ex.getRequestURI().getPath(), new String(in, StandardCharsets.UTF_8), () -> {
                    // getRequestURI() keeps the query string, so only the host part of the
                    // forwarded URL changes.
                    HttpURLConnection c = (HttpURLConnection) new URL(server + ex.getRequestURI()).openConnection();
                    c.setRequestMethod(ex.getRequestMethod());
                    if (in.length > 0) {
                        c.setDoOutput(true);
                        try (OutputStream o = c.getOutputStream()) {
                            o.write(in);
                        }
                    }
                    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                }).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                out = new byte[0];
            }
            // With length -1, HttpExchange sends no body. An empty answer is reported the same way
            // as a failure.
            ex.sendResponseHeaders(out.length > 0 ? 200 : 500, out.length > 0 ? out.length : -1);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
        System.setProperty("destination.server", "http://localhost:" + http.getAddress().getPort());
    }
}
