/*
 * Drives downloads end to end through the builder, server, callback and helpers of
 * DownloadTestBase. The callback records events as strings such as "progress <key>" or "failed
 * <key> <code>", and waitFor waits for a given event to appear. Tests add, pause, stop, delete and
 * restart tasks, and simulate a process restart with stop, resetStore and start. Resumes from a
 * stored offset show up in the server's count of requests carrying "bytes=". DownloadCacheAccess
 * reads the library's private static task cache by reflection. Because of the rule stated above,
 * stoppedAfterItsFirstProgress waits for progress before it stops a download.
 */
package com.common.sdk.net.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.common.sdk.net.TestServer;
import com.common.sdk.net.download.queue.DownloadCache;
import com.common.sdk.net.download.queue.DownloadDatabase;
import com.common.sdk.net.download.request.model.DownloadGeneral;
import com.common.sdk.net.download.request.model.DownloadInfo;
import com.common.sdk.net.download.util.DownloadFilePathUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The download jobs through IDownloadBuilder, as an app uses it. A download is paused or stopped
 * only after its first progress: a file with no recorded progress counts as inconsistent (30001).
 */
public class DownloadJobsTest extends DownloadTestBase {

    private static void assertFileHolds(byte[] data, DownloadInfo info) throws Exception {
        // The task's key is the failure message, so a mismatch names the download.
        assertArrayEquals(info.getKey(), data, Files.readAllBytes(info.getDownloadFilePath().toPath()));
    }

    private static List<String> keys(List<DownloadInfo> infos) {
        // Sorting makes the comparison independent of list order; a null list passes through as
        // null.
        return infos == null ? null : infos.stream().map(DownloadInfo::getKey).sorted().collect(Collectors.toList());
    }

    /** Serves data slowly under /name, adds its download and stops it after its first progress. */
    private DownloadInfo stoppedAfterItsFirstProgress(String name, byte[] data) {
        server.serveFile("/" + name, data, 8 * 1024, 10);
        DownloadInfo info = info(name);
        // The task must be added before its progress event can be awaited.
        builder.addDownloadItem(info);
        waitFor("progress " + info.getKey());
        builder.stopDownloadingItem(info);
        waitFor("didStop " + info.getKey());
        return info;
    }

    @Test
    public void startCreatesTheStoreAndAnAddedItemIsDownloaded() throws Exception {
        byte[] data = TestServer.bytes(300_000);
        server.serveFile("/app", data, 64 * 1024, 0);
        start();
        DownloadInfo info = info("app");

        builder.addDownloadItem(info);

        // The download directory and download.db exist only after start and the first finished
        // task, as the two checks that follow show.
        waitFor("finished " + info.getKey());
        assertTrue(DownloadFilePathUtils.getDownloadFile().isDirectory());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("download.db").exists());
        assertFileHolds(data, info);
        // The full event list is the failure message, so a missing event can be seen in context.
        assertTrue(callback.events.toString(), callback.events.containsAll(Arrays.asList(
                "didAdd " + info.getKey(), "willStart " + info.getKey(),
                "didStart " + info.getKey(), "progress " + info.getKey())));
    }

    @Test
    public void registeredCallbacksGetTheTaskListUntilUnregistered() {
        server.serveFile("/one", TestServer.bytes(1000), 1000, 0);
        server.serveFile("/two", TestServer.bytes(1000), 1000, 0);
        start();
        TestServer.waitFor("initialization", () -> callback.events.contains("initializationSuccess"));
        // An empty store reports its initial list as null, not as an empty list.
        assertNull("the store is empty", callback.initialList);
        DownloadInfo one = info("one");
        builder.addDownloadItem(one);
        waitFor("finished " + one.getKey());

        // A callback registered later still gets initializationSuccess, together with the tasks
        // stored so far.
        Recorder late = new Recorder();
        builder.registerCallback(late);
        TestServer.waitFor("initialization", () -> late.events.contains("initializationSuccess"));
        assertEquals(List.of(one.getKey()), keys(late.initialList));

        builder.unregisterCallback(callback);
        callback.events.clear();
        DownloadInfo two = info("two");
        builder.addDownloadItem(two);
        TestServer.waitFor("the second download", () -> late.events.contains("finished " + two.getKey()));
        // The unregistered callback hears nothing from the second download.
        assertEquals(List.of(), callback.events);
    }

    @Test
    public void everyAddFormDownloadsItsFileAndAnExistingKeyFails() throws Exception {
        byte[] data = TestServer.bytes(200_000);
        for (String name : new String[] {"a", "b", "c", "d"}) {
            server.serveFile("/" + name, data, 32 * 1024, 0);
        }
        start();
        DownloadInfo a = info("a");
        DownloadInfo b = info("b");
        List<DownloadInfo> list = List.of(info("c"), info("d"));

        builder.addDownloadItem(a);
        // The true argument sets the task's SD flag, which the cache shows below.
        builder.addDownloadItem(b, true);
        builder.addDownloadList(list);

        for (DownloadInfo info : List.of(a, b, list.get(0), list.get(1))) {
            waitFor("finished " + info.getKey());
            assertFileHolds(data, info);
        }
        // A list add reports one didAddList event carrying the number of items.
        assertTrue(callback.events.contains("didAddList 2"));
        assertTrue(DownloadCacheAccess.get(b.getKey()).isSdEnableDownload());

        // A new info with an existing key fails with code 80000.
        builder.addDownloadItem(info("a"));
        waitFor("failed " + a.getKey() + " 80000");

        DownloadInfo again = info("a");
        // deleteAndAddDownloadItem deletes the old task and downloads the new one, so /a is
        // fetched twice in all.
        builder.deleteAndAddDownloadItem(again);
        waitFor("didDelete " + a.getKey());
        TestServer.waitFor("the new copy", () -> again.isFinishDownload());
        assertFileHolds(data, again);
        assertEquals(2, server.count("GET /a "));
    }

    @Test
    public void pausedDownloadsStayPausedOverARestartAndGoOnFromTheStoredOffset() throws Exception {
        byte[] data = TestServer.bytes(600_000);
        server.serveFile("/a", data, 8 * 1024, 10);
        server.serveFile("/b", data, 8 * 1024, 10);
        start();
        DownloadInfo a = info("a");
        DownloadInfo b = info("b");
        builder.addDownloadList(List.of(a, b));
        waitFor("progress " + a.getKey());
        waitFor("progress " + b.getKey());

        builder.pauseDownloadItem(a);
        builder.pauseDownloadList(List.of(b));
        waitFor("didPause " + a.getKey());
        waitFor("didPause " + b.getKey());
        // a is paused before all its bytes arrived.
        assertTrue(a.isPauseDownload() && a.getAlreadyDownloadSize() < data.length);

        stop(builder);
        // stop, resetStore and start together play a restarted process.
        resetStore();
        callback.events.clear();
        start();
        waitFor("initializationSuccess");
        DownloadInfo pausedA = DownloadCacheAccess.get(a.getKey());
        DownloadInfo pausedB = DownloadCacheAccess.get(b.getKey());
        assertTrue(pausedA.isPauseDownload() && pausedB.isPauseDownload());
        // Paused tasks are not resumed on their own after the restart, so no range request has
        // been made yet.
        assertEquals(0, server.count("bytes="));

        builder.startDownloadItem(pausedA, true);
        builder.startDownloadList(List.of(pausedB));
        waitFor("finished " + a.getKey());
        waitFor("finished " + b.getKey());
        assertFileHolds(data, pausedA);
        assertFileHolds(data, pausedB);
        // Each resume is a single range request from its stored offset, so the two tasks make two.
        assertEquals(2, server.count("bytes="));
    }

    @Test
    public void stoppedItemsStayStoppedAndDeletedOnesLoseFileAndRecord() throws Exception {
        byte[] data = TestServer.bytes(600_000);
        server.serveFile("/one", data, 8 * 1024, 10);
        server.serveFile("/two", data, 8 * 1024, 10);
        server.serveFile("/done", data, 64 * 1024, 0);
        server.serveFile("/running", data, 8 * 1024, 10);
        start();
        DownloadInfo one = info("one");
        DownloadInfo two = info("two");
        DownloadInfo done = info("done");
        DownloadInfo first = info("first");
        DownloadInfo second = info("second");
        // The start times give the order one, two, first, second, done, which decides the next
        // task after each deletion.
        long time = one.getRequestStartTime();
        two.setRequestStartTime(time + 1);
        first.setRequestStartTime(time + 2);
        second.setRequestStartTime(time + 3);
        done.setRequestStartTime(time + 4);
        builder.addDownloadList(List.of(one, two, done, first, second));
        waitFor("progress " + one.getKey());
        waitFor("progress " + two.getKey());

        builder.deleteDownloadItem(first);
        builder.deleteDownloadList(List.of(second));
        waitFor("didDeleteList 1");
        // Deleting first makes second the next task, and deleting second makes done the next.
        assertEquals("the task after each deleted one is the next", List.of("next " + second.getKey(), "next " + done.getKey()),
                callback.events.stream().filter(event -> event.startsWith("next ")).collect(Collectors.toList()));
        builder.stopDownloadingItem(one);
        builder.stopDownloadList(List.of(two));
        waitFor("didStop " + one.getKey());
        waitFor("didStop " + two.getKey());
        waitFor("finished " + done.getKey());
        assertTrue(one.isStopDownload() && one.getAlreadyDownloadSize() < data.length);
        assertTrue(two.isStopDownload() && two.getAlreadyDownloadSize() < data.length);

        builder.deleteDownloadItem(one);
        waitFor("didDelete " + one.getKey());
        builder.deleteDownloadList(List.of(two, done));
        waitFor("didDeleteList 2");
        DownloadInfo running = info("running");
        builder.addDownloadItem(running);
        waitFor("progress " + running.getKey());
        builder.deleteDownloadItem(running);
        waitFor("didDelete " + running.getKey());
        TestServer.waitFor("the worker to drop it", () -> ReflectionHelpers.<Map<?, ?>>getField(builder, "downloadInfos").isEmpty());
        TestServer.waitFor("its callbacks", () -> true);
        // Deleting a running task must not report it as failed with code 20000.
        assertFalse(callback.events.toString(), callback.events.contains("failed " + running.getKey() + " 20000"));
        for (DownloadInfo info : List.of(one, two, done, running)) {
            assertFalse(info.getDownloadFilePath().exists());
        }
        // The database keeps no rows in file_detailed once every task is deleted.
        assertEquals("no row", 0, DatabaseUtils.queryNumEntries(DownloadDatabase.getInstance().getReadableDatabase(), "file_detailed"));
        DownloadCacheAccess.reload();
        assertTrue("no record is left", DownloadCacheAccess.copy().isEmpty());
    }

    @Test
    public void listsShowTheirTasks() throws Exception {
        server.serveFile("/done", TestServer.bytes(1000), 1000, 0);
        server.serveFile("/general", TestServer.bytes(1000), 1000, 0);
        server.handle("/missing", exchange -> TestServer.respond(exchange, 404, "text/plain", new byte[0]));
        start();
        DownloadInfo done = info("done");
        DownloadInfo failed = info("missing");
        DownloadGeneral general = new DownloadGeneral(DownloadInfo.DOWNLOAD_SOURCE_OTHER, server.url("/general"), "zip");
        builder.addDownloadList(List.of(done, failed, general));
        waitFor("finished " + done.getKey());
        // A 404 response fails with code 20000, and the failed task stays in the downloading list.
        waitFor("failed " + failed.getKey() + " 20000");
        waitFor("finished " + general.getKey());

        assertEquals(List.of(done.getKey()), keys(builder.getDownloadedList()));
        assertEquals(List.of(failed.getKey()), keys(builder.getDownloadingList()));
        // General downloads are kept apart, keyed by their URL.
        assertEquals(Map.of(server.url("/general"), general), builder.getDownloadGeneral());
        // The file takes the extension given to the DownloadGeneral.
        assertTrue(general.getDownloadFilePath().getName().endsWith(".zip"));
    }

    @Test
    public void bulkOperationsMoveTheRightTasksAndRestartedOnesFinish() throws Exception {
        byte[] data = TestServer.bytes(1_000_000);
        server.serveFile("/a", data, 4 * 1024, 15);
        server.serveFile("/b", data, 4 * 1024, 15);
        server.serveFile("/done", TestServer.bytes(1000), 1000, 0);
        start();
        DownloadInfo done = info("done");
        builder.addDownloadItem(done);
        waitFor("finished " + done.getKey());
        DownloadInfo a = info("a");
        DownloadInfo b = info("b");
        builder.addDownloadList(List.of(a, b));

        waitFor("progress " + a.getKey());
        waitFor("progress " + b.getKey());
        // Each pause or stop step moves both tasks and continues. Each restart variant is then
        // checked for its own waitStartList and didStart events, with the finished task left
        // untouched.
        for (String step : new String[] {"pause", "restartAllPauseTasks", "stop", "restartAllStopTasks",
                "stop", "restartAllSDStopTasks", "pause", "restartAllTasks"}) {
            callback.events.clear();
            if (step.equals("pause")) {
                builder.pauseAllDownloadingTasks();
                waitFor("didPauseList 2");
                waitFor("didPause " + a.getKey());
                waitFor("didPause " + b.getKey());
                continue;
            } else if (step.equals("stop")) {
                builder.stopAllDownloadingTasks();
                waitFor("didStopList 2");
                waitFor("didStop " + a.getKey());
                waitFor("didStop " + b.getKey());
                continue;
            } else if (step.equals("restartAllPauseTasks")) {
                builder.restartAllPauseTasks();
            } else if (step.equals("restartAllStopTasks")) {
                builder.restartAllStopTasks();
            } else if (step.equals("restartAllSDStopTasks")) {
                builder.restartAllSDStopTasks(true);
            } else {
                builder.restartAllTasks();
            }
            waitFor("waitStartList 2");
            waitFor("didStart " + a.getKey());
            waitFor("didStart " + b.getKey());
            assertTrue("the finished task is left alone", done.isFinishDownload());
        }
        // restartAllSDStopTasks(true) left a with its SD flag set.
        assertTrue(a.isSdEnableDownload());
        waitFor("finished " + a.getKey());
        waitFor("finished " + b.getKey());
        assertFileHolds(data, a);
        assertFileHolds(data, b);
    }

    @Test
    public void aSilentDownloadPausesForANormalOneAndGoesOnAfterwards() throws Exception {
        byte[] data = TestServer.bytes(600_000);
        server.serveFile("/silent", data, 8 * 1024, 10);
        server.serveFile("/normal", data, 64 * 1024, 0);
        start();
        DownloadGeneral silent = new DownloadGeneral(DownloadInfo.DOWNLOAD_SOURCE_OTHER, server.url("/silent"), "bin");
        builder.addDownloadItem(silent);
        waitFor("progress " + silent.getKey());

        DownloadInfo normal = info("normal");
        builder.addDownloadItem(normal);

        // Adding a normal download pauses the silent one until the normal one has finished.
        waitFor("willPause " + silent.getKey());
        waitFor("finished " + normal.getKey());
        waitFor("finished " + silent.getKey());
        assertFileHolds(data, normal);
        assertFileHolds(data, silent);
        // The silent download resumed with a range request rather than starting over.
        assertTrue("the silent download went on from its offset", server.count("/silent bytes=") > 0);
    }

    @Test
    public void aTaskAndItsProgressSurviveARestart() throws Exception {
        byte[] data = TestServer.bytes(600_000);
        start();
        DownloadInfo a = stoppedAfterItsFirstProgress("a", data);
        // The stopped state is written to the file_detailed row.
        assertEquals("the record is stopped", DownloadInfo.STATE_STOP_DOWNLOADING, DatabaseUtils.longForQuery(
                DownloadDatabase.getInstance().getReadableDatabase(), "SELECT state FROM file_detailed WHERE key = ?", new String[] {a.getKey()}));

        stop(builder);
        resetStore();
        start();

        DownloadInfo restored = DownloadCacheAccess.get(a.getKey());
        assertTrue(restored.getAlreadyDownloadSize() > 0);
        // Unlike the paused tasks above, the stopped task finishes after the restart without any
        // start call, resuming with one range request.
        waitFor("finished " + a.getKey());
        assertFileHolds(data, restored);
        assertEquals(1, server.count("/a bytes="));
    }

    @Test
    public void aServerThatIgnoresTheRangeGivesTheWholeFileFromTheStart() throws Exception {
        byte[] data = TestServer.bytes(600_000);
        start();
        DownloadInfo a = stoppedAfterItsFirstProgress("a", data);

        // The server now answers with the whole body and ignores the Range header. The file must
        // still hold exactly the data, with no bytes doubled.
        server.ignoreRanges = true;
        builder.startDownloadItem(a);

        waitFor("finished " + a.getKey());
        assertFileHolds(data, a);
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedAndRead() {
        File path = RuntimeEnvironment.getApplication().getDatabasePath("download.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Builds the version-1 table by hand and stores one paused row in it, then marks the
        // database as version 1.
        old.execSQL("CREATE TABLE file_detailed (id integer PRIMARY KEY AUTOINCREMENT, key char, type integer,"
                + " state integer, download_path char, filesize long, thread_num integer, already_size long,"
                + " sd_path char, download_time char, isbuild integer, version_code integer, file_name char,"
                + " download_priority integer, package_name char, download_path_two char, cate_code integer,"
                + " icon_pic_path char)");
        ContentValues row = new ContentValues();
        row.put("key", "com.example.old_3");
        row.put("type", 1);
        row.put("state", DownloadInfo.STATE_PAUSE_DOWNLOADING);
        row.put("download_path", "http://127.0.0.1:1/old");
        row.put("already_size", 0);
        row.put("download_time", "1000");
        row.put("version_code", 3);
        row.put("download_priority", 10);
        row.put("package_name", "com.example.old");
        old.insert("file_detailed", null, row);
        old.setVersion(1);
        old.close();

        // start opens the database, which upgrades it to version 3 and keeps the old row.
        start();

        List<DownloadInfo> list = builder.getDownloadingList();
        assertEquals(List.of("com.example.old_3"), keys(list));
        // The old row had no source stored and is read back as DOWNLOAD_SOURCE_MAIN.
        assertEquals(DownloadInfo.DOWNLOAD_SOURCE_MAIN, list.get(0).getDownloadSource());
        assertEquals(3, DownloadDatabase.getInstance().getReadableDatabase().getVersion());
    }

    @Test
    public void failuresReachTheCallbackWithTheirCodes() throws Exception {
        server.handle("/missing", exchange -> TestServer.respond(exchange, 404, "text/plain", new byte[0]));
        server.handle("/chunked", exchange -> {
            // A length of 0 makes HttpServer send a chunked body. Only 100 bytes are written and
            // the exchange is not closed.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[100]);
        });
        // The response declares a body of 1 << 60 bytes and sends none.
        server.handle("/huge", exchange -> exchange.sendResponseHeaders(200, 1L << 60));
        start();
        DownloadInfo missing = info("missing");
        DownloadInfo chunked = info("chunked");
        DownloadInfo huge = info("huge");
        // Built with an empty string where the other infos carry a name, and pointed at the 404
        // route.
        DownloadInfo nameless = new DownloadInfo(DownloadInfo.DOWNLOAD_SOURCE_MAIN, 1, "", 1, server.url("/missing"));
        builder.addDownloadList(List.of(missing, chunked, huge, nameless));

        waitFor("failed " + missing.getKey() + " 20000");
        waitFor("failed " + chunked.getKey() + " 80000");
        waitFor("failed " + huge.getKey() + " 70002");
        // The failure codes are 20000 for the 404, 80000 for the chunked body, 70002 for the huge
        // length and 90000 for the info with the empty string.
        waitFor("failed " + nameless.getKey() + " 90000");

        DownloadInfo gone = stoppedAfterItsFirstProgress("gone", TestServer.bytes(600_000));
        // With its partial file deleted, the stopped task fails with code 30000 on start and
        // leaves the downloading list.
        assertTrue(gone.getDownloadFilePath().delete());
        builder.startDownloadItem(gone);
        waitFor("failed " + gone.getKey() + " 30000");
        assertFalse("the task is dropped", keys(builder.getDownloadingList()).contains(gone.getKey()));
    }

    /** Reads the library's task cache, as a restarted process would see it. */
    static class DownloadCacheAccess {
        static Map<String, DownloadInfo> copy() {
            // Calls DownloadCache's private static getCopy.
            return ReflectionHelpers.callStaticMethod(DownloadCache.class, "getCopy");
        }

        static DownloadInfo get(String key) {
            return copy().get(key);
        }

        static void reload() {
            // Empties the library's static in-memory cache map.
            ReflectionHelpers.<Map<?, ?>>getStaticField(DownloadCache.class, "cache").clear();
        }
    }
}
