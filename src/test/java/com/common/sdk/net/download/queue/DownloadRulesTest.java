/*
 * Checks, without running download workers, the rules that the library's queue jobs depend on.
 * openStore points file storage and the database at the Robolectric application, then restores the
 * priority queue and active table from it. The tests drive DownloadQueueManager's add, pause,
 * stop, wait and delete calls and compare the codes they return. They also fold internal codes
 * through CallbackExecutor into a Recorder, sort tasks with DownloadInfoComparatorUtils and save
 * and reload two records through DownloadDao. task() builds tasks with a chosen priority and
 * request time whose URL is never fetched here.
 */
package com.common.sdk.net.download.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.common.sdk.net.download.DownloadTestBase;
import com.common.sdk.net.download.callback.CallbackExecutor;
import com.common.sdk.net.download.callback.error.DownloadEvent;
import com.common.sdk.net.download.request.model.DownloadGeneral;
import com.common.sdk.net.download.request.model.DownloadInfo;
import com.common.sdk.net.download.util.DownloadFilePathUtils;
import com.common.sdk.net.download.util.DownloadInfoComparatorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the download jobs rest on: queue result codes, the callback code mapping, queue order
 * and the database records.
 */
public class DownloadRulesTest extends DownloadTestBase {
    /**
     * Ordered by DownloadInfoComparatorUtils, so the head is the highest-priority,
     * earliest-requested task, as the sort test shows.
     */
    private final BlockingQueue<DownloadInfo> queue = new PriorityBlockingQueue<>(11, new DownloadInfoComparatorUtils());
    /**
     * Tasks the manager treats as active, keyed by task key; add, wait and delete take this table
     * alongside the queue.
     */
    private final Hashtable<String, DownloadInfo> active = new Hashtable<>();

    @Before
    public void openStore() {
        // The download directory is set before any task derives a file path, and the database gets
        // its context before restoreQueues reads from it.
        DownloadFilePathUtils.initiateDirectory(RuntimeEnvironment.getApplication());
        DownloadDatabase.setContext(RuntimeEnvironment.getApplication());
        DownloadQueueManager.restoreQueues(queue, active);
    }

    private static DownloadInfo task(String name, int priority, long time) {
        DownloadInfo info = new DownloadInfo(DownloadInfo.DOWNLOAD_SOURCE_MAIN, 1, name, 1, "http://127.0.0.1:1/" + name, priority);
        // Within equal priorities, the comparator uses request time to break the tie.
        info.setRequestStartTime(time);
        return info;
    }

    @Test
    public void queueOperationsReturnTheirResultCodes() throws Exception {
        DownloadInfo info = task("a", 10, 1);
        // Pausing a task that was never added returns 60002, the same code stopTask returns after
        // deleteTask at the end.
        assertEquals(60002, DownloadQueueManager.pauseTask(info, queue));
        assertEquals(60000, DownloadQueueManager.addTask(info, queue, active));
        // This task has the same key "a_1" and a later request time; with no file on disk, the add
        // is accepted again with 60000.
        assertEquals("a task without its file is added anew", 60000, DownloadQueueManager.addTask(task("a", 10, 2), queue, active));
        assertTrue(info.getDownloadFilePath().createNewFile());
        // Once the task's file exists, adding the same key returns 60001 instead.
        assertEquals(60001, DownloadQueueManager.addTask(task("a", 10, 2), queue, active));
        assertEquals(60000, DownloadQueueManager.pauseTask(info, queue));
        // The first pause returns 60000 and the repeat returns 60001; stopTask below follows the
        // same pattern.
        assertEquals(60001, DownloadQueueManager.pauseTask(info, queue));
        // Pausing removed the task from the priority queue.
        assertEquals(0, queue.size());
        assertEquals(60000, DownloadQueueManager.stopTask(info));
        assertEquals(60001, DownloadQueueManager.stopTask(info));
        // waitTask puts the stopped task back in the queue, as the size of 1 shows.
        assertEquals(60000, DownloadQueueManager.waitTask(info, queue, active));
        assertEquals(1, queue.size());

        info.finishDownload();
        // After finishDownload, waitTask returns 60003 and leaves the queue as it is.
        assertEquals(60003, DownloadQueueManager.waitTask(info, queue, active));
        assertEquals(60000, DownloadQueueManager.deleteTask(info, active));
        // After deletion, stopTask returns 60002, the code seen for a task that was never added.
        assertEquals(60002, DownloadQueueManager.stopTask(info));
    }

    @Test
    public void internalCodesAreFoldedIntoCallbackCodes() {
        // Each pair maps an internal code to the code the callback receives. 20001 to 20104 fold
        // to 20000 and 30001 to 30003 fold to 30000. 70000 to 70002 and 90000 pass through
        // unchanged, while 20000, 50001 and 60001 become 80000.
        int[][] codes = {{20001, 20000}, {20003, 20000}, {20010, 20000}, {20101, 20000}, {20104, 20000},
                {30001, 30000}, {30002, 30000}, {30003, 30000}, {70000, 70000}, {70001, 70001},
                {70002, 70002}, {90000, 90000}, {20000, 80000}, {50001, 80000}, {60001, 80000}};
        Recorder recorder = new Recorder();
        // Runnable::run delivers each callback on the calling thread, so recorder.events is
        // complete when the loop ends.
        CallbackExecutor executor = new CallbackExecutor(Runnable::run);
        DownloadInfo info = task("a", 10, 1);
        List<String> expected = new ArrayList<>();
        for (int[] code : codes) {
            executor.notifyItemWithCode(recorder, code[0], DownloadEvent.FAILED_DOWNLOAD, info);
            // The key of task("a", 10, 1) is "a_1", so for example code 20003 records "failed a_1
            // 20000".
            expected.add("failed a_1 " + code[1]);
        }
        // A progress event carrying a failure code records nothing; the final equality proves it,
        // since the list holds only the failed entries.
        executor.notifyItemWithCode(recorder, 20001, DownloadEvent.PROGRESS_DOWNLOAD, info);

        assertEquals(expected, recorder.events);
    }

    @Test
    public void withoutStorageATaskHasNoFilePath() {
        // With no context there is no download directory, so getDownloadFile and the task's path
        // below are both null.
        DownloadFilePathUtils.initiateDirectory(null);

        assertNull(DownloadFilePathUtils.getDownloadFile());
        DownloadInfo info = task("a", 10, 1);
        assertNull(info.getDownloadFilePath());
        assertFalse(info.isHasSDFile());
    }

    @Test
    public void higherPriorityComesFirstThenTheEarlierRequest() {
        // late and early share priority 10 and differ in request time; silent has the lower
        // priority 5 and the earliest time, 0.
        List<DownloadInfo> infos = new ArrayList<>(List.of(task("late", 10, 2), task("silent", 5, 0), task("early", 10, 1)));

        infos.sort(new DownloadInfoComparatorUtils());

        // early (10, time 1) comes before late (10, time 2), which comes before silent (5, time
        // 0), so priority outranks even an earlier request.
        assertEquals(List.of("early_1", "late_1", "silent_1"), infos.stream().map(DownloadInfo::getKey).toList());
    }

    @Test
    public void recordsOfBothTypesComeBackAsTheyWereSaved() throws Exception {
        DownloadInfo info = task("app", 10, 1234);
        // Both sizes exceed Integer.MAX_VALUE (2147483647), so the assertion shows they are stored
        // without being cut to int.
        info.setFileSize(3_000_000_000L);
        info.setAlreadyDownloadSize(2_500_000_000L);
        assertTrue(info.getDownloadFilePath().createNewFile());
        info.setFileName("App");
        info.setDownloadPathTwo("http://127.0.0.1:1/two");
        info.setIconPicPath("http://127.0.0.1:1/icon");
        // stopDownload sets the state that the loaded record must report as
        // STATE_STOP_DOWNLOADING.
        info.stopDownload();
        // A general download of type OTHER with suffix "zip" and no priority given; the loaded
        // record reports priority 5.
        DownloadGeneral general = new DownloadGeneral(DownloadInfo.DOWNLOAD_SOURCE_PLAY, "http://127.0.0.1:1/file", "zip");
        general.setRequestStartTime(99);
        DownloadDao.saveDownloadInfo(info);
        DownloadDao.saveDownloadInfo(general);

        HashMap<String, DownloadInfo> loaded = new HashMap<>();
        // Loads the saved records into the map by task key, so the two come back under "app_1" and
        // general.getKey().
        DownloadDao.loadDownloadInfos(loaded);

        DownloadInfo app = loaded.get("app_1");
        assertEquals(List.of(DownloadInfo.APK_TYPE, DownloadInfo.STATE_STOP_DOWNLOADING, 3_000_000_000L, 2_500_000_000L, 1234L, 10, "App"),
                List.of(app.getType(), app.getState(), app.getFileSize(), app.getAlreadyDownloadSize(), app.getRequestStartTime(), app.getDownloadPriority(), app.getFileName()));
        // The download source comes back as a long, so the int constant is cast to make the List
        // elements compare equal.
        assertEquals(List.of("http://127.0.0.1:1/two", "http://127.0.0.1:1/icon", (long) DownloadInfo.DOWNLOAD_SOURCE_MAIN),
                List.of(app.getDownloadPathTwo(), app.getIconPicPath(), app.getDownloadSource()));
        DownloadInfo file = loaded.get(general.getKey());
        // The general record's loaded file path must equal the one computed before saving, so the
        // reloaded record points at the same file.
        assertEquals(List.of(DownloadInfo.OTHER_TYPE, "zip", 5, (long) DownloadInfo.DOWNLOAD_SOURCE_PLAY, 99L, general.getDownloadFilePath()),
                List.of(file.getType(), file.getSuffixName(), file.getDownloadPriority(), file.getDownloadSource(), file.getRequestStartTime(), file.getDownloadFilePath()));
    }
}
