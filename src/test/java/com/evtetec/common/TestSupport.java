/*
 * Gives tests a local HTTP server to point clients at, and a way to let work posted to the main
 * looper run before its effects are checked. The server hands each exchange to a cached thread
 * pool, so handlers may run on several threads at once.
 */
package com.evtetec.common;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A server on 127.0.0.1, and waiting for the app's threads. */
public class TestSupport {

    public static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which url then reads back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 means no body; 0 would mean a chunked body of unknown length, so an empty
        // array is sent as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        // Closing the response stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks about every 20 ms, so up to roughly 500 passes before the ten seconds run out.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs the tasks queued on the main looper that are due, so callbacks posted there
            // happen before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        // Throws an AssertionError, failing the calling test.
        fail("timed out");
    }
}
