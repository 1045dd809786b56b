/*
 * Gives each Robolectric download test a local TestServer and a cleared library state, then lets
 * it start the download manager the way an app would and watch its callbacks. setUp builds the
 * server and resets the static database instance, cache map and callback registry. start() sets
 * the application context, creates the builder and registers the shared Recorder. waitFor blocks
 * until the Recorder holds a given event string. stopQueue shuts the builder's executor and
 * workers before closing the server, so worker threads don't run on into the next test.
 */
package com.common.sdk.net.download;

import android.content.Context;

import com.common.sdk.net.TestServer;
import com.common.sdk.net.download.callback.DownloadCallbackManager;
import com.common.sdk.net.download.callback.interfaces.IDownloadCallback;
import com.common.sdk.net.download.interfaces.IDownloadBuilder;
import com.common.sdk.net.download.queue.DownloadCache;
import com.common.sdk.net.download.queue.DownloadDatabase;
import com.common.sdk.net.download.request.model.DownloadInfo;
import com.common.sdk.net.download.worker.DownloadWorker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts each test on an empty download store, as an app does: a DownloadManager subclass calls
 * setContext and createBuilder. The library keeps its state in statics, which are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestBase {
    protected TestServer server;
    /**
     * Null until a test calls start(); stopQueue relies on stop() returning early for a null
     * queue.
     */
    protected IDownloadBuilder builder;
    /**
     * One Recorder per test instance, registered on the builder that start() creates, so event
     * assertions all read from it.
     */
    protected final Recorder callback = new Recorder();

    /** How an app starts the download manager. */
    static class AppDownloads extends DownloadManager {
        /**
         * Sets the context first and then creates the builder from it, reached through a
         * DownloadManager subclass as an app's own subclass would.
         */
        static IDownloadBuilder start(Context context) {
            setContext(context);
            return createBuilder();
        }
    }

    @Before
    public void setUp() throws IOException {
        server = new TestServer();
        // Superclass @Before methods run before a subclass's, so subclass setup such as
        // DownloadRulesTest.openStore already sees the cleared store.
        resetStore();
    }

    /** Forgets what the library holds in memory, as a new process would. */
    protected static void resetStore() {
        // Drops the database singleton that an earlier test in the same JVM may have left set.
        ReflectionHelpers.setStaticField(DownloadDatabase.class, "instance", null);
        // Empties the in-memory map of downloads, so entries from an earlier test can't show up in
        // this one.
        ReflectionHelpers.<Map<?, ?>>getStaticField(DownloadCache.class, "cache").clear();
        // Callbacks registered by earlier tests would otherwise keep receiving this test's events.
        DownloadCallbackManager.getInstance().clearCallbacks();
    }

    @After
    public void stopQueue() throws InterruptedException {
        // Stops the builder's threads before the server they may be downloading from goes away.
        stop(builder);
        server.close();
    }

    protected IDownloadBuilder start() {
        builder = AppDownloads.start(RuntimeEnvironment.getApplication());
        // Registering right after creation lets the Recorder catch the earliest callbacks of this
        // builder.
        builder.registerCallback(callback);
        return builder;
    }

    /** Ends the queue's workers and executor, as a process end would. */
    protected static void stop(IDownloadBuilder queue) throws InterruptedException {
        if (queue == null) {
            return;
        }
        // shutdownNow interrupts running executor tasks and drops queued ones.
        ReflectionHelpers.<ExecutorService>getField(queue, "executor").shutdownNow();
        for (DownloadWorker worker : ReflectionHelpers.<DownloadWorker[]>getField(queue, "workers")) {
            worker.requestStop();
            // Waits up to 5000 ms per worker and moves on if it hasn't ended, so a stuck worker
            // slows teardown but doesn't hang it.
            worker.join(5000);
        }
    }

    protected DownloadInfo info(String name) {
        // Builds a main-source task whose URL is this test server's path "/name"; for example,
        // info("a") requests /a.
        return new DownloadInfo(DownloadInfo.DOWNLOAD_SOURCE_MAIN, 1, "com.example." + name, 1, server.url("/" + name));
    }

    protected void waitFor(String event) {
        try {
            // Polls until the Recorder holds the exact event string, such as "didStart " followed
            // by the task key.
            TestServer.waitFor(event, () -> callback.events.contains(event));
        } catch (AssertionError e) {
            // Rethrows the timeout with every recorded callback appended, so a failure shows which
            // events did arrive.
            throw new AssertionError(e.getMessage() + "; callbacks: " + callback.events);
        }
    }

    /** Records each callback as "method key", and list callbacks as "method size". */
    public static class Recorder implements IDownloadCallback {
        /**
         * Synchronized because callbacks may append from library threads while waitFor checks
         * contains from the test thread.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Holds the list passed to initializationSuccess; stays null until that callback arrives.
         */
        public List<DownloadInfo> initialList;

        private void add(String method, DownloadInfo info) {
            events.add(method + " " + info.getKey());
        }

        private void add(String method, List<? extends DownloadInfo> list) {
            events.add(method + " " + list.size());
        }

        @Override public void initializationSuccess(List<DownloadInfo> list) { initialList = list; events.add("initializationSuccess"); }
        @Override public void didAddDownloadItem(DownloadInfo info) { add("didAdd", info); }
        @Override public void didAddDownloadList(List<? extends DownloadInfo> list) { add("didAddList", list); }
        @Override public void waitStartDownloadItem(DownloadInfo info) { add("waitStart", info); }
        @Override public void waitStartDownloadList(List<? extends DownloadInfo> list) { add("waitStartList", list); }
        @Override public void willStartDownloadItem(DownloadInfo info) { add("willStart", info); }
        @Override public void didStartDownloadItem(DownloadInfo info) { add("didStart", info); }
        @Override public void didStartDownloadList(List<? extends DownloadInfo> list) { add("didStartList", list); }
        @Override public void willPauseDownloadItem(DownloadInfo info) { add("willPause", info); }
        @Override public void didPauseDownloadItem(DownloadInfo info) { add("didPause", info); }
        @Override public void didPauseDownloadList(List<? extends DownloadInfo> list) { add("didPauseList", list); }
        @Override public void willStopDownloadItem(DownloadInfo info) { add("willStop", info); }
        @Override public void didStopDownloadItem(DownloadInfo info) { add("didStop", info); }
        @Override public void didStopDownloadList(List<? extends DownloadInfo> list) { add("didStopList", list); }
        @Override public void willDeleteDownloadItem(DownloadInfo info) { add("willDelete", info); }
        @Override public void didDeleteDownloadItem(DownloadInfo info) { add("didDelete", info); }
        @Override public void didDeleteDownloadList(List<? extends DownloadInfo> list) { add("didDeleteList", list); }
        @Override public void onFinishedDownload(DownloadInfo info) { add("finished", info); }
        @Override public void onProgressDownload(DownloadInfo info) { add("progress", info); }
        @Override public void getNextDownloadInfo(DownloadInfo info) { add("next", info); }
        /**
         * Failures also record the error code, for example "failed a_1 20000", as
         * DownloadRulesTest expects.
         */
        @Override public void onFailedDownload(DownloadInfo info, int errorCode) { events.add("failed " + info.getKey() + " " + errorCode); }
        /**
         * The isDownloadList flag is not recorded, so both forms of noNextDownload read as
         * "noNext".
         */
        @Override public void noNextDownload(boolean isDownloadList) { events.add("noNext"); }
    }
}
