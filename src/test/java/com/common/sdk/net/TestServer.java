/*
 * Wraps the JDK HttpServer for tests. handle registers a path whose requests are logged and whose
 * exchanges are always closed. respond, handleAfter and serveFile build common replies on top of
 * it. count and waitFor let a test check what reached the server and wait for results delivered on
 * the main looper. The server binds a free loopback port when constructed.
 */
package com.common.sdk.net;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * An HTTP server on 127.0.0.1 for the tests. Every request is logged as "METHOD uri Range".
 */
public class TestServer implements Closeable {
    /**
     * Server threads append to it while tests read it, so it is a synchronized list, and count
     * holds its lock while streaming over it.
     */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** Makes serveFile answer every request with the whole file, as a server without ranges does. */
    public volatile boolean ignoreRanges;
    private final HttpServer server;

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives every concurrent exchange its own thread, so a handler blocked on a
        // gate doesn't hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            // Logged before the handler runs, so a request is counted even if its handler fails; a
            // missing Range header is logged as "null".
            log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Range"));
            try {
                handler.handle(exchange);
            } catch (IOException e) {
                // the client went away
            } finally {
                // The exchange is closed even when the handler throws an unchecked exception, so
                // the client is never left waiting.
                exchange.close();
            }
        });
    }

    public int count(String uriPart) {
        synchronized (log) {
            // Matches any line that contains the text, so "q=c" also counts a "q=cached" request.
            return (int) log.stream().filter(line -> line.contains(uriPart)).count();
        }
    }

    public static void respond(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // In HttpServer, -1 means no body and 0 would mean chunked encoding, so an empty body must
        // be sent as -1.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** Answers 200 with the body once the gate is open. */
    public void handleAfter(String path, CountDownLatch gate, String contentType, byte[] body) {
        handle(path, exchange -> {
            try {
                // An interrupt ends the wait early, but the reply is still sent, and the interrupt
                // flag is restored for the pool thread.
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            respond(exchange, 200, contentType, body);
        });
    }

    /**
     * Serves data in chunks with a pause after each, honouring "Range: bytes=start-end" with 206.
     */
    public void serveFile(String path, byte[] data, int chunk, long pauseMs) {
        handle(path, exchange -> {
            String range = ignoreRanges ? null : exchange.getRequestHeaders().getFirst("Range");
            int start = 0;
            int end = data.length - 1;
            if (range != null) {
                // For "bytes=100-199", bounds is ["100","199"]. For "bytes=100-", split drops the
                // empty trailing part and leaves one bound, so end stays at the last byte.
                String[] bounds = range.substring("bytes=".length()).split("-");
                start = Integer.parseInt(bounds[0]);
                if (bounds.length > 1) {
                    // end is clamped to the data, so with 1000 bytes a request for bytes=900-2000
                    // serves bytes 900 to 999.
                    end = Math.min(end, Integer.parseInt(bounds[1]));
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            }
            // The length comes from the range, for example 100 for 100-199, and the status marks a
            // full reply (200) or a partial one (206).
            exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
            OutputStream out = exchange.getResponseBody();
            for (int i = start; i <= end; i += chunk) {
                // Each write is at most chunk bytes and the last one is cut to what remains, so
                // 100 bytes in chunks of 64 go out as 64 and then 36.
                out.write(data, i, Math.min(chunk, end + 1 - i));
                out.flush();
                // The pause after each chunk leaves the transfer in progress long enough for a
                // test to act on it midway.
                sleep(pauseMs);
            }
        });
    }

    public static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // A fixed pattern, so two calls with the same size return the same bytes. Byte i+256
            // differs from byte i because the i/251 term changes over that span while i*31 repeats
            // modulo 256.
            data[i] = (byte) (i * 31 + i / 251);
        }
        return data;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the main looper until the condition holds, failing after 20 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked after every idle, and the deadline only once the condition has
        // failed, so a result arriving just at the deadline still counts.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs the main-thread callbacks queued so far, so a result posted there is
            // visible to the check that follows.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
