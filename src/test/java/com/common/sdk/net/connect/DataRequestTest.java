/*
 * Checks data requests from RequestManagerEx to the listener. It covers parsed and raw bodies, the
 * status and errorCode carried in DataSession, and the error types for service codes, parse
 * failures, HTTP errors and URLs without a host. It also covers DefaultCacheListener's expiry and
 * offline use, sync calls, cancellation and a race between the dispatchers. Each test talks to a
 * fresh TestServer: its /data handler records what it received in seen and echoes its query in the
 * JSON, and /slow stays blocked on slowGate until the gate is opened. Async results are awaited by
 * running the main looper through TestServer.waitFor.
 */
package com.common.sdk.net.connect;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.common.sdk.net.TestServer;
import com.common.sdk.net.connect.http.DaylilyRequest;
import com.common.sdk.net.connect.http.NetworkResponseEx;
import com.common.sdk.net.connect.http.RequestManagerEx;
import com.common.sdk.net.connect.http.center.ErrorType;
import com.common.sdk.net.connect.http.center.tools.CacheUtils;
import com.common.sdk.net.connect.http.model.DataSession;
import com.common.sdk.net.connect.http.util.BoundedLifoQueue;
import com.common.sdk.net.connect.http.util.HttpClientHolder;
import com.common.sdk.net.connect.interfaces.IDataCacheListener;
import com.common.sdk.net.connect.interfaces.IDataResponseListener;
import com.common.sdk.net.connect.interfaces.IResultParserEx;
import com.common.sdk.net.connect.interfaces.impl.DefaultCacheListener;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Data requests as an app makes them, after RequestManagerEx.initiate, against /data, which answers
 * {"status":..,"statusText":..,"errorCode":..,"data":..} with the HTTP code and errorCode given
 * by its "http" and "err" query parameters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrescoShadows.ShadowPoolFactory.class, FrescoShadows.ShadowNativeCodeSetup.class})
public class DataRequestTest {
    // Returns the "data" string of the reply, which /data fills from the q parameter, so q=hello
    // gives "hello".
    private static final IResultParserEx DATA_PARSER = (response, data) -> new JSONObject(data).getString("data");

    private TestServer server;
    private final RequestManagerEx manager = new RequestManagerEx();
    /** What the server saw of the last request to /data. */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    // Holds back every /slow reply until it is opened; tearDown opens it so no handler thread is
    // left blocked after a test.
    private final CountDownLatch slowGate = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        // Runs before every test, ahead of any request the test makes.
        RequestManagerEx.initiate(RuntimeEnvironment.getApplication());
        server = new TestServer();
        server.handle("/data", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            // A request without a query gives a null raw query and an empty loop, so http defaults
            // to 200 and err to 0.
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                // Values are URL-decoded, so q=hello+world and q=hello%20world both come back as
                // "hello world".
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            seen.put("query", String.valueOf(raw));
            seen.put("header", String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
            // The body is read for every method; for a GET it is simply empty.
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            int http = Integer.parseInt(query.getOrDefault("http", "200"));
            // The JSON status mirrors the HTTP code: /data?http=404&err=3&q=x replies 404 with
            // {"status":404,"statusText":"text404","errorCode":3,"data":"x"}.
            String json = "{\"status\":" + http + ",\"statusText\":\"text" + http + "\",\"errorCode\":"
                    + query.getOrDefault("err", "0") + ",\"data\":\"" + query.getOrDefault("q", "none") + "\"}";
            TestServer.respond(exchange, http, "application/json", json.getBytes(UTF_8));
        });
        server.handleAfter("/slow", slowGate, "application/json", "{\"data\":\"late\"}".getBytes(UTF_8));
    }

    @After
    public void tearDown() {
        slowGate.countDown();
        server.close();
    }

    static class Result implements IDataResponseListener {
        /**
         * Each callback writes outcome last, so once it is non-null the other fields for that
         * outcome are already set.
         */
        volatile String outcome;
        Object data;
        boolean isCache;
        ErrorType error;
        DataSession session;

        @Override
        public void onSuccess(Object data, boolean isCache, DataSession session) {
            this.data = data;
            this.isCache = isCache;
            this.session = session;
            outcome = "success";
        }

        @Override
        public void onFailure(ErrorType errorType, DataSession session) {
            this.error = errorType;
            this.session = session;
            outcome = "failure";
        }

        @Override
        public void onCancelled(DataSession session) {
            this.session = session;
            outcome = "cancelled";
        }
    }

    private Result sendAsync(DaylilyRequest request, IResultParserEx parser, IDataCacheListener cacheListener) {
        Result result = new Result();
        // A null cacheListener means the request is sent without any cache.
        manager.startDataRequestAsync(request, result, parser, cacheListener);
        // Fails the test if no callback has arrived within waitFor's 20 s.
        TestServer.waitFor("the result of " + request.getUrl(), () -> result.outcome != null);
        return result;
    }

    private DaylilyRequest get(String query) {
        return new DaylilyRequest(server.url("/data?" + query), DaylilyRequest.Method.GET);
    }

    @Test
    public void asyncRequestsCarryParamsAndReturnParsedDataWithStatus() {
        DaylilyRequest request = new DaylilyRequest(server.url("/data"), DaylilyRequest.Method.GET);
        // The space reaches the server URL-encoded and the handler decodes it, so the data comes
        // back as "hello world".
        request.addQueryParam("q", "hello world");
        request.addHeaderParam("X-Token", "t1");

        Result result = sendAsync(request, DATA_PARSER, null);

        assertEquals("success", result.outcome);
        assertEquals("hello world", result.data);
        assertFalse(result.isCache);
        assertEquals("t1", seen.get("header"));
        assertEquals(200, result.session.getCode());
        assertEquals("text200", result.session.getMsg());
        // The session carries the very request object that was sent, not a copy of its URL.
        assertEquals(request, result.session.getRequest());

        DaylilyRequest post = new DaylilyRequest(server.url("/data?q=posted"), DaylilyRequest.Method.POST);
        post.addEntityStringParam("name", "a b");
        Result posted = sendAsync(post, DATA_PARSER, null);
        assertEquals("posted", posted.data);
        // Entity params are form-encoded as name=value followed by "&", with the space turned into
        // "+", giving "name=a+b&".
        assertEquals("name=a+b&", seen.get("body"));
    }

    @Test
    public void missingParserDeliversTheBodyText() {
        Result result = sendAsync(get("q=plain"), null, null);

        assertEquals("success", result.outcome);
        // With a null parser, data is exactly the JSON text the handler built, byte for byte.
        assertEquals("{\"status\":200,\"statusText\":\"text200\",\"errorCode\":0,\"data\":\"plain\"}", result.data);
    }

    @Test
    public void errorCodeAndParseFailuresTakeTheirErrorTypes() {
        // A non-zero errorCode in the body fails the request as a service exception even though
        // HTTP says 200, and the code 7 reaches the session.
        Result service = sendAsync(get("err=7"), DATA_PARSER, null);
        assertEquals(ErrorType.ERROR_SERVICE_EXCEPTION, service.error);
        assertEquals(7, service.session.getErrorCode());

        // A parser that returns null and a parser that throws both end as ERROR_DATA_PARSE.
        assertEquals(ErrorType.ERROR_DATA_PARSE, sendAsync(get("q=1"), (response, data) -> null, null).error);
        assertEquals(ErrorType.ERROR_DATA_PARSE, sendAsync(get("q=2"), (response, data) -> {
            throw new IllegalStateException("bad data");
        }, null).error);
    }

    @Test
    public void httpErrorIsNetFailureCarryingTheServerStatus() {
        Result result = sendAsync(get("http=500"), DATA_PARSER, null);

        // A 500 counts as a network failure rather than a service error, yet the body's status and
        // statusText still fill the session.
        assertEquals(ErrorType.ERROR_DEFAULT_NET_FAILED, result.error);
        assertEquals(500, result.session.getCode());
        assertEquals("text500", result.session.getMsg());
    }

    @Test
    public void urlWithoutHostFailsAtOnce() {
        Result result = new Result();
        // The error is checked right after the call returns, so a URL without a host must fail
        // inside the call, and the server count of 0 shows nothing went out.
        manager.startDataRequestAsync(new DaylilyRequest("/data", DaylilyRequest.Method.GET), result, DATA_PARSER);

        assertEquals(ErrorType.ERROR_CLIENT_PARAM_INVALID, result.error);
        assertEquals(0, server.count("/data"));
    }

    @Test
    public void defaultCacheServesUntilExpiryAndWhileOffline() throws Exception {
        // The 1100 ms sleeps below outlast this argument, so the test treats it as a one-second
        // expiry.
        DefaultCacheListener cache = new DefaultCacheListener(1);
        DaylilyRequest request = get("q=cached");

        assertFalse(sendAsync(request, DATA_PARSER, cache).isCache);
        Result fromCache = sendAsync(request, DATA_PARSER, cache);
        assertTrue(fromCache.isCache);
        assertEquals("cached", fromCache.data);
        // The second answer came from the cache, so the server saw q=cached only once.
        assertEquals(1, server.count("q=cached"));

        Thread.sleep(1100);
        // Once the entry has expired, the network is asked again and the count rises to 2.
        assertFalse(sendAsync(request, DATA_PARSER, cache).isCache);
        assertEquals(2, server.count("q=cached"));

        Thread.sleep(1100);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the expired copy is served instead of the request failing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue("expired data is served offline", sendAsync(request, DATA_PARSER, cache).isCache);

        assertTrue(CacheUtils.getCacheFile(request).exists());
        // deleteDataCache removes the file that CacheUtils maps this request to.
        manager.deleteDataCache(request);
        assertFalse(CacheUtils.getCacheFile(request).exists());
    }

    @Test
    public void syncRequestsReturnBodyOrResponse() {
        assertEquals("{\"status\":200,\"statusText\":\"text200\",\"errorCode\":0,\"data\":\"s\"}",
                manager.startDataRequestSync(get("q=s")));

        DefaultCacheListener cache = new DefaultCacheListener();
        // The response form returns the NetworkResponseEx itself, with its status code, and the
        // count shows it reached the server.
        NetworkResponseEx response = manager.startResDataReqeustSync(get("q=r"), cache);
        assertEquals(200, response.statusCode);
        assertEquals(1, server.count("q=r"));

        assertTrue(manager.startDataRequestSync(get("q=c"), cache).contains("\"data\":\"c\""));
        // Only one request for q=c reaches the server across the two calls, so the second answer
        // is taken from the cache.
        assertTrue("the second copy comes from the cache", manager.startDataRequestSync(get("q=c"), cache).contains("\"data\":\"c\""));
        assertEquals(1, server.count("q=c"));

        // A URL without a host makes the sync call return null rather than throw.
        assertNull(manager.startDataRequestSync(new DaylilyRequest("no host", DaylilyRequest.Method.GET)));
    }

    @Test
    public void aRequestQueuedWhileBothDispatchersFindTheQueueEmptyIsServed() {
        // The two parties are the two dispatcher threads, each stopping in poll after finding the
        // queue empty.
        CyclicBarrier bothIdle = new CyclicBarrier(2);
        AtomicBoolean armed = new AtomicBoolean(true);
        Result late = new Result();
        // Replaces the client's pending queue by reflection with one whose poll stops both
        // dispatchers at a barrier on an empty result while a third request is queued. The late
        // request must still be served although both dispatchers have already seen an empty queue.
        ReflectionHelpers.setField(HttpClientHolder.getClient(), "pendingRequests", new BoundedLifoQueue<Object>(30) {
            @Override
            public Object poll() {
                Object next = super.poll();
                if (next == null && armed.get()) {
                    // Both dispatchers hold their busy flags while the request comes in.
                    await(bothIdle);
                    // Only the first thread through the barrier adds the request, so it is queued
                    // exactly once.
                    if (armed.compareAndSet(true, false)) {
                        manager.startDataRequestAsync(get("q=late"), late, DATA_PARSER);
                    }
                    // The second barrier stops both threads from returning their null until the
                    // late request is in the queue.
                    await(bothIdle);
                }
                // Hands back the null that was already polled, so both dispatchers finish with the
                // late request left waiting.
                return next;
            }
        });
        // Two requests put both dispatchers to work, so each of them later finds the queue empty.
        manager.startDataRequestAsync(get("q=one"), new Result(), DATA_PARSER);
        manager.startDataRequestAsync(get("q=two"), new Result(), DATA_PARSER);

        TestServer.waitFor("the late request", () -> late.outcome != null);
        assertEquals("late", late.data);
    }

    private static void await(CyclicBarrier barrier) {
        try {
            // The 5 s limit turns a barrier that never fills into an exception instead of a hang.
            barrier.await(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void canceledRequestsEndInOnCancelled() {
        Result[] results = {new Result(), new Result(), new Result()};
        DaylilyRequest[] requests = new DaylilyRequest[3];
        for (int i = 0; i < 3; i++) {
            // Each request waits on slowGate on the server, so none can complete before the
            // cancels below.
            requests[i] = new DaylilyRequest(server.url("/slow?n=" + i), DaylilyRequest.Method.GET);
            manager.startDataRequestAsync(requests[i], results[i], DATA_PARSER);
        }

        // One request is cancelled on its own first, then all the rest; any cancel that failed to
        // take effect would show up as a success once the gate opens.
        manager.cancelDataRequest(requests[0]);
        manager.cancelAllRequest();
        // Opening the gate lets the blocked handlers reply; those replies must still end in
        // onCancelled.
        slowGate.countDown();

        for (Result result : results) {
            TestServer.waitFor("a cancel", () -> result.outcome != null);
            assertEquals("cancelled", result.outcome);
        }
    }

    @Test
    public void requestListenerFiresOnceWhenTheResultIsDelivered() {
        AtomicInteger finished = new AtomicInteger();
        // setRequestListener returns the request, so it can be chained; the listener counts how
        // many times it fires.
        DaylilyRequest ok = get("q=ok").setRequestListener(request -> finished.incrementAndGet());
        sendAsync(ok, DATA_PARSER, null);
        // Checked as soon as the success has been delivered, by which point the listener has fired
        // once.
        assertEquals(1, finished.get());

        DaylilyRequest failing = get("http=404").setRequestListener(request -> finished.incrementAndGet());
        sendAsync(failing, DATA_PARSER, null);
        // A failed request fires it too, once, which brings the total to 2.
        assertEquals(2, finished.get());
    }
}
