/*
 * Turns caller requests into task operations. Each mutating method wraps its DownloadQueueManager
 * call in a Runnable and submits it to one single-thread executor, so these operations run one at
 * a time, in submission order, off the caller's thread. Tasks flow into a priority queue and a
 * key-to-info table, both handed to the worker threads created in initialization. The read methods
 * skip the executor and answer at once. initialization must be called before any worker exists.
 */
package com.common.sdk.net.download;

import com.common.sdk.net.connect.http.HttpStack;
import com.common.sdk.net.download.worker.DownloadWorker;
import com.common.sdk.net.download.callback.DownloadCallbackManager;
import com.common.sdk.net.download.callback.interfaces.IDownloadCallback;
import com.common.sdk.net.download.interfaces.IDownloadBuilder;
import com.common.sdk.net.download.queue.DownloadQueueManager;
import com.common.sdk.net.download.request.model.DownloadInfo;
import com.common.sdk.net.download.util.DownloadInfoComparatorUtils;
import com.common.sdk.net.download.util.DownloadLog;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 实现下载枢纽
 * 
 */
public class DownloadQueue implements IDownloadBuilder {

    /**
     * Number of workers the one-argument constructor creates; it also sets the priority queue's
     * starting capacity.
     */
    private static final int DEFAULT_THREAD_COUNT = 2;
    public static final int MAX_CONCURRENT_TASKS = 8;
    
    private DownloadWorker[] workers;
    /**
     * Because there is a single thread, two posted operations never run concurrently, and each one
     * sees the effects of every operation posted before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Ordered by DownloadInfoComparatorUtils rather than by arrival, and shared with every worker.
     */
    private final BlockingQueue<DownloadInfo> pendingQueue;
    /**
     * Hashtable, so each individual call on it is synchronized; it is shared between posted
     * operations and the workers.
     */
    private final Hashtable<String, DownloadInfo> downloadInfos;
    /**
     * 网络请求栈
     */
    private  HttpStack httpStack;

    protected DownloadQueue(HttpStack httpStack) {
        this(httpStack, DEFAULT_THREAD_COUNT);
    }

    protected DownloadQueue(HttpStack httpStack, int threadCount) {
        this.httpStack = httpStack;
        Comparator<DownloadInfo> comparator = new DownloadInfoComparatorUtils();
        // The starting capacity is 2*5+1 = 11 whatever threadCount is; PriorityBlockingQueue grows
        // past it as needed, so this is not a limit on pending tasks.
        pendingQueue = new PriorityBlockingQueue<DownloadInfo>(DEFAULT_THREAD_COUNT*5 + 1, comparator);
        // Holds empty slots only; the DownloadWorker objects are created and started in
        // initialization, so until then every entry is null.
        workers = new DownloadWorker[threadCount];
        downloadInfos = new Hashtable<String, DownloadInfo>(threadCount);
    }

    @Override
    public void initialization() {
        DownloadLog.error("DownloadQueue initialization ");
        // Posted first, so it runs ahead of any operation submitted afterwards; the workers below
        // are started without waiting for it to finish.
        post(new Runnable(){
            @Override
            public void run() {
                DownloadQueueManager.restoreQueues(pendingQueue, downloadInfos);
            }});

        // Creates one worker per slot (two with the default constructor), each given the same
        // stack, queue and table.
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new DownloadWorker(httpStack,pendingQueue , downloadInfos );
            workers[i].start();
        }
    }

    @Override
    public void registerCallback(IDownloadCallback callback) {
        DownloadLog.error("DownloadQueue registerCallback ");
        // Callbacks are kept in the shared DownloadCallbackManager instance, not in this object.
        // This call is not posted, so it takes effect on the caller's thread at once.
        DownloadCallbackManager.getInstance().registerCallback(callback);
    }

    @Override
    public void unregisterCallback(IDownloadCallback callback) {
        DownloadLog.error("DownloadQueue unregisterCallback ");
        DownloadCallbackManager.getInstance().unregisterCallback(callback);
    }

    /**
     * Returns at once; the caller does not wait for the runnable and gets no result from it.
     */
    private void post(Runnable runnable) {
        executor.submit(runnable);
    }

    @Override
    public void deleteAndAddDownloadItem(final DownloadInfo info) {
        this.post(new Runnable() {
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue addDownloadItem ");
                DownloadQueueManager.addOrReplaceTask(info, pendingQueue, downloadInfos);
            }
        });
    }

    @Override
    public void addDownloadItem(final DownloadInfo info) {
        this.post(new Runnable() {
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue addDownloadItem ");
                DownloadQueueManager.addTask(info, pendingQueue, downloadInfos);
            }
        });

    }
    
    @Deprecated
    @Override
    public void addDownloadItem(final DownloadInfo info, final boolean isRetry) {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue addDownloadItem ");
                DownloadQueueManager.addTaskEnabled(info, isRetry, pendingQueue, downloadInfos);
            }});

    }

    @Override
    public void addDownloadList(final List<? extends DownloadInfo> infos) {
        // The whole list is handled inside one posted runnable, so no other operation runs between
        // its items. The list object is read when the runnable runs, not when this method is
        // called.
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue addDownloadList ");
                DownloadQueueManager.addTaskList(infos, pendingQueue, downloadInfos);
            }});
    }

    @Override
    public void pauseDownloadItem(final DownloadInfo info) {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue pauseDownloadItem ");
                // Pausing receives only the pending queue, not the table of infos.
                DownloadQueueManager.pauseTask(info, pendingQueue);
            }});
    }

    @Override
    public void pauseDownloadList(final List<? extends DownloadInfo> infos) {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue pauseDownloadList ");
                // Each item is paused in list order within the same runnable.
                for(DownloadInfo info : infos )
                    DownloadQueueManager.pauseTask(info, pendingQueue);
            }});
    }

    @Override
    public void startDownloadItem(final DownloadInfo info) {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue startDownloadItem ");
                // Starting goes through waitTask, which receives both the queue and the table.
                DownloadQueueManager.waitTask(info, pendingQueue, downloadInfos);
            }});
    }

    @Override
    public void startDownloadItem(final DownloadInfo info, final boolean isRetry) {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue startDownloadItem ");
                // Same as the one-argument form, but isRetry is forwarded to waitTaskEnabled.
                DownloadQueueManager.waitTaskEnabled(info, isRetry, pendingQueue, downloadInfos);
            }});
    }

    @Override
    public void startDownloadList(final List<? extends DownloadInfo> infos) {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue startDownloadList ");
                for(DownloadInfo info : infos )
                    DownloadQueueManager.waitTask(info, pendingQueue, downloadInfos);
            }});
    }

    @Override
    public void stopDownloadingItem(final DownloadInfo info) {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue stopDownloadingItem ");
                // stopTask receives only the info, with no queue or table.
                DownloadQueueManager.stopTask(info);
            }});
    }

    @Override
    public void stopDownloadList(final List<? extends DownloadInfo> infos) {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue stopDownloadList ");
                for(DownloadInfo info : infos )
                    DownloadQueueManager.stopTask(info);
            }});
    }

    @Override
    public void deleteDownloadItem(final DownloadInfo info) {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue deleteDownloadItem ");
                // Deleting passes the table but not the pending queue.
                DownloadQueueManager.deleteTask(info, downloadInfos);
            }});
    }

    @Override
    public void deleteDownloadList(final List<? extends DownloadInfo> infos) {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue deleteDownloadList ");
                DownloadQueueManager.deleteTaskList(infos, downloadInfos);
            }});
    }

    @Override
    public List<DownloadInfo> getDownloadingList() {
        DownloadLog.error("DownloadQueue getDownloadingList ");
        // Runs on the caller's thread, so operations posted just before may not be reflected yet.
        return DownloadQueueManager.getActiveTaskList();
    }

    @Override
    public List<DownloadInfo> getDownloadedList() {
        DownloadLog.error("DownloadQueue getDownloadedList ");
        return DownloadQueueManager.getFinishedTaskList();
    }

    @Override
    public HashMap<String, DownloadInfo> getDownloadGeneral() {
        DownloadLog.error("DownloadQueue getDownloadedList ");
        // Returns DownloadQueueManager's silent task map directly, also without going through the
        // executor.
        return DownloadQueueManager.getSilentTaskMap();
    }

    @Override
    public void restartAllStopTasks() {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue restartAllStopTasks ");
                // Stopped tasks are put back into both the pending queue and the table.
                DownloadQueueManager.enqueueStoppedTasks(pendingQueue, downloadInfos);}});
    }
    
    @Override
    public void restartAllSDStopTasks(final boolean isRepeated) {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue restartAllStopTasks ");
                // isRepeated is forwarded unchanged to enableAndEnqueueStoppedTasks.
                DownloadQueueManager.enableAndEnqueueStoppedTasks(isRepeated, pendingQueue, downloadInfos);}});
    }

    @Override
    public void restartAllPauseTasks() {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue restartAllPauseTasks ");
                DownloadQueueManager.enqueuePausedTasks(pendingQueue, downloadInfos);
            }});
    }

    @Override
    public void restartAllTasks() {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue restartAllTasks ");
                // Only the pending queue is passed here, unlike the other restart methods, which
                // also pass the table.
                DownloadQueueManager.enqueueUnfinishedTasks(pendingQueue);
            }});
    }

    @Override
    public void pauseAllDownloadingTasks() {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue pauseAllDownloadingTasks ");
                // Pauses through the pending queue alone, as a single posted operation.
                DownloadQueueManager.pauseAllTasks(pendingQueue);
            }});
    }

    @Override
    public void stopAllDownloadingTasks() {
        this.post(new Runnable(){
            @Override
            public void run() {
                DownloadLog.error("DownloadQueue stopAllDownloadingTasks ");
                // Stops through the pending queue alone, as a single posted operation.
                DownloadQueueManager.stopAllTasks(pendingQueue);
            }});
    }
}
