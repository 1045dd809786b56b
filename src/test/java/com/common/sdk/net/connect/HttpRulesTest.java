/*
 * Tests BasicNetwork's retries, redirect, conditional requests and truncated bodies, and the four
 * HttpStack implementations, against a local TestServer. setUp serves /echo, and each test adds
 * its own paths. request() builds a GET with a DefaultRetryPolicy of the given timeout and retry
 * count. A raw socket stands in for the server where a broken response is needed.
 */
package com.common.sdk.net.connect;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.common.sdk.net.TestServer;
import com.common.sdk.net.connect.cache.ResourceCache;
import com.common.sdk.net.connect.http.BasicNetwork;
import com.common.sdk.net.connect.http.DaylilyRequest;
import com.common.sdk.net.connect.http.DefaultRetryPolicy;
import com.common.sdk.net.connect.http.HttpClientFactory;
import com.common.sdk.net.connect.http.HttpClientStack;
import com.common.sdk.net.connect.http.HttpStack;
import com.common.sdk.net.connect.http.HurlStack;
import com.common.sdk.net.connect.http.LimitedHttpClientStack;
import com.common.sdk.net.connect.http.LimitedHurlStack;
import com.common.sdk.net.connect.http.NetworkResponseEx;
import com.common.sdk.net.connect.http.error.AuthFailureError;
import com.common.sdk.net.connect.http.error.BaseNetworkError;
import com.common.sdk.net.connect.http.error.TimeoutError;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * BasicNetwork's retry and HTTP rules, and the four HTTP stacks, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRulesTest {
    private TestServer server;

    @Before
    public void setUp() throws IOException {
        server = new TestServer();
        // /echo replies with the method, a colon and the request body, so a GET without a body
        // gives "GET:".
        server.handle("/echo", exchange -> TestServer.respond(exchange, 200, "text/plain",
                (exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8)));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private DaylilyRequest request(String path, int timeoutMs, int retries) {
        DaylilyRequest request = new DaylilyRequest(server.url(path), DaylilyRequest.Method.GET);
        // The tests show the first argument is the timeout in ms and the third the retry count: 2
        // retries give 3 requests.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, retries, 1f));
        return request;
    }

    @Test
    public void readTimeoutsAreRetriedUntilThePolicyGivesUp() {
        // The handler sleeps 1000 ms without answering, longer than the 200 ms timeout used below.
        server.handle("/slow", exchange -> TestServer.sleep(1000));

        assertThrows(TimeoutError.class, () -> new BasicNetwork(new HurlStack()).performRequest(request("/slow", 200, 2)));
        // One first attempt plus 2 retries gives 3 hits.
        assertEquals(3, server.count("/slow"));
    }

    @Test
    public void authFailuresAreRetriedUntilThePolicyGivesUp() {
        // A 403 surfaces as AuthFailureError, and with 1 retry it is sent twice.
        server.handle("/auth", exchange -> TestServer.respond(exchange, 403, "text/plain", "no".getBytes(UTF_8)));

        AuthFailureError error = assertThrows(AuthFailureError.class,
                () -> new BasicNetwork(new HurlStack()).performRequest(request("/auth", 2000, 1)));
        assertEquals(403, error.networkResponse.statusCode);
        assertEquals(2, server.count("/auth"));
    }

    @Test
    public void redirectIsFollowedThroughTheRedirectUrl() throws Exception {
        server.handle("/old", exchange -> {
            // A 302 with a Location header pointing at /echo and an empty body.
            exchange.getResponseHeaders().set("Location", server.url("/echo"));
            TestServer.respond(exchange, 302, "text/plain", new byte[0]);
        });
        DaylilyRequest request = request("/old", 2000, 1);

        NetworkResponseEx response = new BasicNetwork(new HurlStack()).performRequest(request);

        // "GET:" shows the final body came from /echo.
        assertEquals("GET:", new String(response.data, UTF_8));
        assertEquals(server.url("/echo"), request.getRedirectUrl());
    }

    @Test
    public void notModifiedReusesTheCachedBytes() throws Exception {
        server.handle("/etag", exchange -> {
            // The server answers 304 only when If-None-Match matches the entry's etag and
            // If-Modified-Since is present, so a 304 proves the request sent both headers from the
            // cache entry.
            boolean fresh = "v1".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))
                    && exchange.getRequestHeaders().getFirst("If-Modified-Since") != null;
            TestServer.respond(exchange, fresh ? 304 : 200, "text/plain", fresh ? new byte[0] : "new".getBytes(UTF_8));
        });
        ResourceCache.CacheEntry entry = new ResourceCache.CacheEntry();
        entry.data = "cached".getBytes(UTF_8);
        entry.etag = "v1";
        entry.lastModified = 1_700_000_000_000L;
        DaylilyRequest request = request("/etag", 2000, 1).setCacheEntry(entry);

        NetworkResponseEx response = new BasicNetwork(new HurlStack()).performRequest(request);

        assertTrue(response.notModified);
        // The data is the cached "cached", not the server's "new".
        assertArrayEquals(entry.data, response.data);
    }

    @Test
    public void aBodyCutShortIsANetworkError() throws Exception {
        // Port 0 lets the system choose a free loopback port; the backlog is 1 for the single
        // connection.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = cut.accept()) {
                    // Sends chunked headers and one 5-byte chunk, then closes without the
                    // terminating zero-length chunk, so the body ends early.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes(UTF_8));
                } catch (IOException e) {
                    // the test fails on its own
                }
            }).start();
            DaylilyRequest request = new DaylilyRequest("http://127.0.0.1:" + cut.getLocalPort() + "/cut", DaylilyRequest.Method.GET);
            // No retries, so the test needs a single accepted connection.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 0, 0, 1f));

            assertThrows(BaseNetworkError.class, () -> new BasicNetwork(new HurlStack()).performRequest(request));
        }
    }

    private List<HttpStack> stacks() {
        // The order matters: indexes 1 and 3 are the limited stacks used below.
        return Arrays.asList(new HurlStack(), new LimitedHurlStack(),
                new HttpClientStack(HttpClientFactory.createHttpClient(RuntimeEnvironment.getApplication())),
                new LimitedHttpClientStack(HttpClientFactory.createHttpClient(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void everyStackPerformsGetAndPost() throws Exception {
        for (HttpStack stack : stacks()) {
            HttpResponse get = stack.performRequest(request("/echo?x=1", 2000, 1), null);
            assertEquals(200, get.getStatusLine().getStatusCode());
            assertEquals("GET:", EntityUtils.toString(get.getEntity()));

            DaylilyRequest post = new DaylilyRequest(server.url("/echo"), DaylilyRequest.Method.POST);
            post.addEntityStringParam("k", "v");
            // Form parameters are encoded as "k=v&" with a trailing ampersand; the stack's class
            // name is the message that tells which stack failed.
            assertEquals(stack.getClass().getSimpleName(), "POST:k=v&", EntityUtils.toString(stack.performRequest(post, null).getEntity()));
        }
    }

    @Test(timeout = 60000)
    public void limitedStacksRefuseBodiesOfFiveMegabytesAndFreeTheirConnections() throws Exception {
        server.handle("/big", exchange -> {
            // The query string carries the body size in bytes.
            int size = Integer.parseInt(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, size);
            exchange.getResponseBody().write(new byte[size]);
        });
        List<HttpStack> all = stacks();
        // Only the two limited stacks are checked.
        for (HttpStack stack : Arrays.asList(all.get(1), all.get(3))) {
            for (int i = 0; i < 3; i++) {
                // 5242880 bytes is 5 x 1024 x 1024; refusing it three times in a row relies on
                // each refusal freeing its connection, and the 60 s test timeout catches a stall.
                assertThrows(IOException.class, () -> stack.performRequest(request("/big?5242880", 5000, 0), null));
            }
            // One byte under the limit, 5242879 bytes, is read in full.
            assertEquals(5242879, EntityUtils.toByteArray(stack.performRequest(request("/big?5242879", 5000, 0), null).getEntity()).length);
        }
    }
}
