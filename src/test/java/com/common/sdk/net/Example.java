/*
 * Runs the library end to end under Robolectric. A local HttpServer serves a JSON greeting and a
 * random 300 KB file. A data request goes out asynchronously with a parser and then synchronously,
 * and a download is added and followed until its finished callback fires. Callbacks arrive on the
 * main looper, so the test drives that looper while it waits; results are printed rather than
 * asserted.
 */
package com.common.sdk.net;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.common.sdk.net.connect.FrescoShadows;
import com.common.sdk.net.connect.http.DaylilyRequest;
import com.common.sdk.net.connect.http.RequestManagerEx;
import com.common.sdk.net.connect.http.center.ErrorType;
import com.common.sdk.net.connect.http.model.DataSession;
import com.common.sdk.net.connect.interfaces.IDataResponseListener;
import com.common.sdk.net.connect.interfaces.IResultParserEx;
import com.common.sdk.net.download.DownloadManager;
import com.common.sdk.net.download.callback.interfaces.IDownloadCallback;
import com.common.sdk.net.download.interfaces.IDownloadBuilder;
import com.common.sdk.net.download.request.model.DownloadInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The README's example: an app's use of the library against a server of its own on 127.0.0.1.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrescoShadows.ShadowPoolFactory.class, FrescoShadows.ShadowNativeCodeSetup.class})
public class Example {

    /** An app starts the download manager through a subclass of DownloadManager. */
    static class AppDownloads extends DownloadManager {
        /**
         * Sets the context first, then creates the builder that the later calls use to register
         * callbacks and add items.
         */
        static IDownloadBuilder start(Context context) {
            setContext(context);
            return createBuilder();
        }
    }

    @Test
    public void run() throws Exception {
        byte[] apk = new byte[300 * 1024];
        new Random().nextBytes(apk);
        // Port 0 lets the system pick a free port, and base is built from whatever port was bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello.json", exchange -> send(exchange,
                "{\"status\":200,\"statusText\":\"ok\",\"data\":{\"greeting\":\"hello\"}}".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app.apk", exchange -> send(exchange, apk));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();

        // Data: start once, then request with a parser of the body.
        RequestManagerEx.initiate(context);
        RequestManagerEx requests = new RequestManagerEx();
        // The parser gets the decoded body and returns data.greeting, so onSuccess receives
        // "hello".
        IResultParserEx greeting = (response, body) -> new JSONObject(body).getJSONObject("data").getString("greeting");
        // All three listener methods set it, so the wait ends on success, failure or cancel alike.
        AtomicBoolean answered = new AtomicBoolean();
        requests.startDataRequestAsync(new DaylilyRequest(base + "/hello.json", DaylilyRequest.Method.GET),
                new IDataResponseListener() {
                    @Override
                    public void onSuccess(Object data, boolean isCache, DataSession session) {
                        System.out.println("async: status " + session.getCode() + " " + session.getMsg() + ", data " + data);
                        answered.set(true);
                    }

                    @Override
                    public void onFailure(ErrorType error, DataSession session) {
                        System.out.println("async: failed " + error);
                        answered.set(true);
                    }

                    @Override
                    public void onCancelled(DataSession session) {
                        answered.set(true);
                    }
                }, greeting);
        // The listener runs on the main thread, and under Robolectric that only happens while its
        // looper is idled.
        runMainLooperUntil(answered::get);
        // The sync form with no parser returns the body text, which is printed whole.
        System.out.println("sync: " + requests.startDataRequestSync(new DaylilyRequest(base + "/hello.json", DaylilyRequest.Method.GET)));

        // Downloads: start, register a callback, add an item.
        IDownloadBuilder downloads = AppDownloads.start(context);
        AtomicBoolean finished = new AtomicBoolean();
        // A dynamic proxy answers every IDownloadCallback method with one handler that prints the
        // method name and its first argument.
        downloads.registerCallback((IDownloadCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IDownloadCallback.class}, (proxy, method, args) -> {
                    // equals and hashCode follow identity, so the proxy is equal only to itself,
                    // and toString gives "callback".
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "callback";
                    }
                    // Every callback method is expected to have at least one argument; for a
                    // method without arguments, args would be null.
                    Object arg = args[0];
                    if (arg instanceof DownloadInfo) {
                        DownloadInfo item = (DownloadInfo) arg;
                        // A download item is shown by its key and progress, for example "key
                        // 153600/307200 bytes".
                        arg = item.getKey() + " " + item.getAlreadyDownloadSize() + "/" + item.getFileSize() + " bytes";
                    }
                    System.out.println("download: " + method.getName() + " " + arg);
                    // compareAndSet from false can only turn the flag on: once onFinishedDownload
                    // has set it true, later callbacks leave it as it is.
                    finished.compareAndSet(false, method.getName().equals("onFinishedDownload"));
                    return null;
                }));
        DownloadInfo info = new DownloadInfo(DownloadInfo.DOWNLOAD_SOURCE_MAIN, 0, "com.example.app", 1, base + "/app.apk");
        downloads.addDownloadItem(info);
        runMainLooperUntil(finished::get);
        System.out.println("downloaded " + info.getDownloadFilePath().length() + " bytes to " + info.getDownloadFilePath());
        server.stop(0);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        // The length is sent up front, so the client gets a fixed Content-Length; close then ends
        // the exchange.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Callbacks arrive on the main thread; under Robolectric the test runs its looper. */
    private static void runMainLooperUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds of 10 ms each, about 20 s. If the condition never holds, the loop
        // simply ends and the test goes on without failing.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
