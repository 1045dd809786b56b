/*
 * Keeps download tasks consistent across four places: the task cache from DownloadCache, the
 * database through DownloadDao, a waiting queue and an active table. Each change is reported
 * through DownloadCallbackManager. Every public method locks on DownloadDatabase.class, and that
 * lock is reentrant, so addOrReplaceTask and addTask can call deleteTask and addTask while already
 * holding it. Most methods take the queue and active table as arguments. stopTask, deleteTask,
 * deleteTaskList and resumeSilentTask instead read the static copies that restoreQueues stores, so
 * restoreQueues has to run before them.
 */
package com.common.sdk.net.download.queue;

import com.common.sdk.net.download.callback.DownloadCallbackManager;
import com.common.sdk.net.download.callback.error.DownloadEvent;
import com.common.sdk.net.download.callback.error.DownloadState;
import com.common.sdk.net.download.request.model.DownloadInfo;
import com.common.sdk.net.download.util.DownloadFilePathUtils;
import com.common.sdk.net.download.util.DownloadInfoComparatorUtils;
import com.common.sdk.net.download.util.DownloadLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * Has only static members; its own state is the two static fields below, and everything else lives
 * in DownloadCache and the database.
 */
public class DownloadQueueManager {
    /**
     * Error Code -1
     */
    public static final long NOT_QUEUED_RESULT = -1L;
    /**
     * Invalid value.
     */
    public static final long INVALID_VALUE = -100L;
    /**
     * Assigned only in restoreQueues, so it stays null until that runs; stopTask, deleteTask,
     * deleteTaskList and resumeSilentTask use it in place of a queue parameter.
     */
    private static BlockingQueue<DownloadInfo> waitingQueue;
    /**
     * Assigned only in restoreQueues; within this class only resumeSilentTask reads it.
     */
    private static Hashtable<String, DownloadInfo> activeTable;

    /**
     * Returns each task whose type is not OTHER_TYPE, sorted with DownloadInfoComparatorUtils. An
     * empty cache yields null, while a non-empty cache with no match yields an empty list, so
     * callers must handle both.
     */
    public static List<DownloadInfo> getNormalTaskList() {
        synchronized (DownloadDatabase.class) {
            Map<String, DownloadInfo> cache = DownloadCache.getCopy();
            List<DownloadInfo> infos = new ArrayList<>();
            if (!cache.isEmpty()) {
                for (Map.Entry<String, DownloadInfo> entry : cache.entrySet()) {
                    DownloadInfo downloadInfo = entry.getValue();
                    if (downloadInfo.getType() != DownloadInfo.OTHER_TYPE) {
                        infos.add(downloadInfo);
                    }
                }
                Collections.sort(infos, new DownloadInfoComparatorUtils());
                return infos;
            } else {
                return null;
            }
        }
    }

    /**
     * Filters like getNormalTaskList but keeps only tasks that are waiting, started, paused or
     * stopped, so tasks in any other state drop out. The result is null only when the cache itself
     * is empty.
     */
    public static List<DownloadInfo> getActiveTaskList() {
        synchronized (DownloadDatabase.class) {
            Map<String, DownloadInfo> cache = DownloadCache.getCopy();
            List<DownloadInfo> infos = new ArrayList<>();
            if (!cache.isEmpty()) {
                for (Map.Entry<String, DownloadInfo> entry : cache.entrySet()) {
                    DownloadInfo downloadInfo = entry.getValue();
                    if (downloadInfo.isWaitDownload() || downloadInfo.isStartDownload() || downloadInfo.isPauseDownload() || downloadInfo.isStopDownload()) {
                        if (downloadInfo.getType() != DownloadInfo.OTHER_TYPE) {
                            infos.add(downloadInfo);
                        }
                    }
                }
                Collections.sort(infos, new DownloadInfoComparatorUtils());
                return infos;
            } else {
                return null;
            }
        }
    }

    /**
     * Keeps only finished tasks that are not OTHER_TYPE, sorted. Returns null on an empty cache
     * and an empty list when nothing has finished.
     */
    public static List<DownloadInfo> getFinishedTaskList() {
        synchronized (DownloadDatabase.class) {
            Map<String, DownloadInfo> cache = DownloadCache.getCopy();
            List<DownloadInfo> infos = new ArrayList<>();
            if (!cache.isEmpty()) {
                for (Map.Entry<String, DownloadInfo> entry : cache.entrySet()) {
                    DownloadInfo downloadInfo = entry.getValue();
                    if (downloadInfo.isFinishDownload()) {
                        if (downloadInfo.getType() != DownloadInfo.OTHER_TYPE) {
                            infos.add(downloadInfo);
                        }
                    }
                }
                Collections.sort(infos, new DownloadInfoComparatorUtils());
                return infos;
            } else {
                return null;
            }
        }
    }
    /**
     * Collects only OTHER_TYPE tasks, keyed by download path rather than task key, so two silent
     * tasks with the same path leave a single entry. Unlike the list getters, it returns an empty
     * map and never null.
     */
    public static HashMap<String, DownloadInfo> getSilentTaskMap() {
        synchronized (DownloadDatabase.class) {
            Map<String, DownloadInfo> cache = DownloadCache.getCopy();
            HashMap<String, DownloadInfo> silentMap = new HashMap<>();
            if (!cache.isEmpty()) {
                for (Map.Entry<String, DownloadInfo> entry : cache.entrySet()) {
                    DownloadInfo downloadInfo = entry.getValue();
                    if (downloadInfo.getType() == DownloadInfo.OTHER_TYPE) {
                        silentMap.put(downloadInfo.getDownloadPath(), downloadInfo);
                    }
                }
            }
            return silentMap;
        }
    }

    /**
     * Sends each stopped task through enqueueTask, which marks it waiting and saves it. infoList
     * gets every stopped task even when enqueueTask skipped it as already queued or active. The
     * list event is sent only when the cache is non-empty.
     */
    public static void enqueueStoppedTasks(BlockingQueue<DownloadInfo> queue, Hashtable<String, DownloadInfo> active) {
        synchronized (DownloadDatabase.class) {
            List<DownloadInfo> infoList = new ArrayList<>();
            Map<String, DownloadInfo> tempMap = DownloadCache.getCopy();
            if (!tempMap.isEmpty()) {
                for (Map.Entry<String, DownloadInfo> entry : tempMap.entrySet()) {
                    DownloadInfo downloadInfo = entry.getValue();
                    if (downloadInfo.isStopDownload()) {
                        infoList.add(downloadInfo);
                        enqueueTask(queue,active,downloadInfo);
                    }
                }
                // 需要通知，确定已加入到任务队列
                DownloadCallbackManager.getInstance().notifyDownloadListEvent(DownloadEvent.WAIT_START_DOWNLOAD_LIST, infoList);
            }
        }
    }

    /**
     * Same flow as enqueueStoppedTasks, but it sets the enable flag on each stopped task before
     * enqueueTask runs. When the task does get queued, the record saved there carries the flag.
     */
    public static void enableAndEnqueueStoppedTasks(boolean isEnable, BlockingQueue<DownloadInfo> queue, Hashtable<String, DownloadInfo> active) {
        synchronized (DownloadDatabase.class) {
            List<DownloadInfo> infoList = new ArrayList<>();
            Map<String, DownloadInfo> tempMap = DownloadCache.getCopy();
            if (!tempMap.isEmpty()) {
                for (Map.Entry<String, DownloadInfo> entry : tempMap.entrySet()) {
                    DownloadInfo downloadInfo = entry.getValue();
                    if (downloadInfo.isStopDownload()) {
                        if (isEnable) {
                            downloadInfo.enableDownload();
                        } else {
                            downloadInfo.unEnableDownload();
                        }
                        infoList.add(downloadInfo);
                        enqueueTask(queue,active,downloadInfo);
                    }
                }
                // 需要通知，确定已加入到任务队列
                DownloadCallbackManager.getInstance().notifyDownloadListEvent(DownloadEvent.WAIT_START_DOWNLOAD_LIST, infoList);
            }
        }
    }

    /**
     * Same flow as enqueueStoppedTasks for paused tasks; the callback also uses
     * WAIT_START_DOWNLOAD_LIST.
     */
    public static void enqueuePausedTasks(BlockingQueue<DownloadInfo> queue, Hashtable<String, DownloadInfo> active) {
        synchronized (DownloadDatabase.class) {
            List<DownloadInfo> infoList = new ArrayList<>();
            Map<String, DownloadInfo> tempMap = DownloadCache.getCopy();
            if (!tempMap.isEmpty()) {
                for (Map.Entry<String, DownloadInfo> entry : tempMap.entrySet()) {
                    DownloadInfo downloadInfo = entry.getValue();
                    if (downloadInfo.isPauseDownload()) {
                        infoList.add(downloadInfo);
                        enqueueTask(queue,active,downloadInfo);
                    }
                }
                DownloadCallbackManager.getInstance().notifyDownloadListEvent(DownloadEvent.WAIT_START_DOWNLOAD_LIST, infoList);
            }
        }
    }

    /**
     * Queues every unfinished task in the order from sortEntriesByPriority. Each such task is
     * marked waiting and saved even if it is already in the queue, but only tasks not yet queued
     * are added and reported. The active table is not consulted here.
     */
    public static void enqueueUnfinishedTasks(BlockingQueue<DownloadInfo> queue) {
        synchronized (DownloadDatabase.class) {
            List<DownloadInfo> infoList = new ArrayList<>();
            // Reads getCache() directly rather than getCopy(), so the lock has to be held for the
            // whole loop.
            List<Map.Entry<String, DownloadInfo>> tempMap = sortEntriesByPriority(DownloadCache.getCache());
            for (Map.Entry<String, DownloadInfo> entry : tempMap) {
                DownloadInfo downloadInfo = entry.getValue();
                if (!downloadInfo.isFinishDownload()) {
                    downloadInfo.waitDownload();
                    DownloadDao.saveDownloadInfo(downloadInfo);
                    if (!queue.contains(downloadInfo)) {
                        queue.add(downloadInfo);
                        infoList.add(downloadInfo);
                    }
                }
            }
            // 需要通知，确定已加入到任务队列
            DownloadCallbackManager.getInstance().notifyDownloadListEvent(DownloadEvent.WAIT_START_DOWNLOAD_LIST, infoList);
        }
    }

    /**
     * Puts higher download priority first and, for equal priority, the earlier request start time
     * first. Example: priorities 10 and 5 put the 10 first, and two priority-5 tasks started at
     * 100 and 200 come out as 100 then 200. Entries with equal priority and time compare as 0 and
     * keep their map iteration order, since Collections.sort is stable.
     */
    private static List<Map.Entry<String, DownloadInfo>> sortEntriesByPriority(HashMap<String, DownloadInfo> map) {
        List<Map.Entry<String, DownloadInfo>> sorted = new LinkedList<>();
        sorted.addAll(map.entrySet());
        Collections.sort(sorted, new Comparator<Map.Entry<String, DownloadInfo>>() {
            @Override
            public int compare(Map.Entry<String, DownloadInfo> lhs, Map.Entry<String, DownloadInfo> rhs) {
                DownloadInfo entryA = lhs.getValue();
                DownloadInfo entryB = rhs.getValue();
                if (entryA.getDownloadPriority() > entryB.getDownloadPriority()) { // 优先级高者先入队列
                    return -1;
                } else if (entryA.getDownloadPriority() == entryB.getDownloadPriority()) { // 若优先级相同则根据请求时间远近(时间戳)入队列
                    if (entryA.getRequestStartTime() > entryB.getRequestStartTime()) {
                        return 1; // 请求时间晚的后入队列
                    }else if (entryA.getRequestStartTime() == entryB.getRequestStartTime()) {
                        return 0;
                    } else {
                        return -1; // 请求时间早的先入队列
                    }
                } else {
                    return 1;
                }
            }
        });
        return sorted;
    }

    /**
     * Queues the task only if neither the queue nor the active table holds it; Hashtable.contains
     * checks values with equals. On success the task is set waiting before it is queued, and the
     * DownloadDao.saveDownloadInfo result is returned. On a duplicate it returns NOT_QUEUED_RESULT
     * without saving.
     */
    private static long enqueueTask(BlockingQueue<DownloadInfo> queue, Hashtable<String, DownloadInfo> active, DownloadInfo info) {
        if (!queue.contains(info) && !active.contains(info)) { // 防止重复文件
            info.waitDownload();
            queue.add(info);
        } else {
            return NOT_QUEUED_RESULT;
        }
        return DownloadDao.saveDownloadInfo(info);
    }

    /**
     * Saves the record only when the task was actually in the queue and got removed. Otherwise
     * nothing is saved and NOT_QUEUED_RESULT comes back, which is why pauseAllTasks and
     * stopAllTasks save again themselves.
     */
    private static long dequeueTask(BlockingQueue<DownloadInfo> queue, DownloadInfo info) {
        if (queue.contains(info)) {
            queue.remove(info);
        } else {
            return NOT_QUEUED_RESULT;
        }
        return DownloadDao.saveDownloadInfo(info);
    }

    /**
     * Stores the queue and table in the static fields before taking the lock. It then queues each
     * cached task that was started, stopped or waiting, leaving paused and finished tasks alone.
     * Each task queued here ends up in the waiting state through enqueueTask.
     */
    public static void restoreQueues(BlockingQueue<DownloadInfo> queue, Hashtable<String, DownloadInfo> active) {
        DownloadQueueManager.waitingQueue = queue;
        DownloadQueueManager.activeTable = active;
        synchronized (DownloadDatabase.class) {
            for (Map.Entry<String, DownloadInfo> entry : DownloadCache.getCopy().entrySet()) { // 为避免并发问题 此处必须加同步锁
                DownloadInfo downloadInfo = entry.getValue();
                if (downloadInfo.isStartDownload() || downloadInfo.isStopDownload() || downloadInfo.isWaitDownload()) {
                    enqueueTask(queue, active, downloadInfo);
                }
            }
        }
    }

    /**
     * Inserts the record through DownloadDao.insertDownloadInfo under the shared lock and returns
     * that result; the cache and queues are not touched.
     */
    public static long updateTaskRecord(DownloadInfo info) {
        synchronized (DownloadDatabase.class) {
            return DownloadDao.insertDownloadInfo(info);
        }
    }

    /**
     * When the key is already cached, deleteTask first removes the old entry, its file and its
     * record, so the following addTask takes its new-key path with the passed info.
     */
    public static void addOrReplaceTask(DownloadInfo info, BlockingQueue<DownloadInfo> queue, Hashtable<String, DownloadInfo> active) {
        synchronized (DownloadDatabase.class) { // 为避免并发问题 此处必须加同步锁
            if (DownloadCache.getCache().containsKey(info.getKey())) {
                deleteTask(info, active);
                addTask(info, queue, active);
            } else {
                addTask(info, queue, active);
            }
        }
    }


    /**
     * A new key is cached, queued and saved, and a save result above 0 counts as success. For a
     * key already cached, a higher incoming priority raises the stored task. Otherwise a stored
     * task that is marked deleted, or whose file is gone, is deleted and added again. Every other
     * duplicate reports OPERATION_ALREADY_EXIST.
     */
    public static int addTask(DownloadInfo info, BlockingQueue<DownloadInfo> queue, Hashtable<String, DownloadInfo> active) {
        // 为避免并发问题 此处必须加同步锁
        synchronized (DownloadDatabase.class) {
            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            if (!taskCache.containsKey(info.getKey())) {
                DownloadCache.getCache().put(info.getKey(), info);
                if (enqueueTask(queue, active, info) > 0L) { // 添加成功 通知刷新列表
                    DownloadCallbackManager.getInstance().notifyDownloadEvent(DownloadEvent.DID_ADD_DOWNLOAD_ITEM, info);
                    // Runs only after a successful add; a task whose priority is not
                    // DOWNLOAD_PRIORITY_5 pauses at most one silent task in the active table.
                    pauseOneSilentTask(active, info);
                    return DownloadState.OPERATION_SUCCESS;
                } else { // 加入数据库失败 无任务记录 通知add任务失败
                    DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(DownloadState.OPERATION_FAILED, DownloadEvent.FAILED_DOWNLOAD, info);
                    return DownloadState.OPERATION_FAILED;
                }
            } else { // 已存在 通知add任务失败
                DownloadInfo saveInfo = taskCache.get(info.getKey());
                if (saveInfo.getDownloadPriority() < info.getDownloadPriority()) { // 可由新加入的动态修改到数据库
                    // The stored task gets DOWNLOAD_PRIORITY_10, not the incoming value. For
                    // example, stored 5 and incoming 7 end as 10, and this path still ends in
                    // OPERATION_ALREADY_EXIST.
                    saveInfo.setDownloadPriority(DownloadInfo.DOWNLOAD_PRIORITY_10);
                    DownloadDao.saveDownloadInfo(saveInfo);
                } else {
                    if (saveInfo.isDeleteDownload()) {
                        // deleteTask removes the key, so the nested addTask takes the new-key
                        // branch and re-adds the stored object, not the passed info. enqueueTask
                        // then sets it waiting again.
                        deleteTask(saveInfo, active);
                        addTask(saveInfo, queue, active);
                        return DownloadState.OPERATION_SUCCESS;
                    }
                    // A task whose file no longer exists is re-added the same way, since
                    // deleteTask also clears its record.
                    if (!saveInfo.getDownloadFilePath().exists()) {
                        deleteTask(saveInfo, active);
                        addTask(saveInfo, queue, active);
                        return DownloadState.OPERATION_SUCCESS;
                    }
                }
                DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(DownloadState.OPERATION_ALREADY_EXIST, DownloadEvent.FAILED_DOWNLOAD, saveInfo);
                return DownloadState.OPERATION_ALREADY_EXIST;
            }
        }
    }

    /**
     * Like addTask, but the enable flag is set on the passed object first; for a duplicate key
     * that object may not be the cached one. This method has no re-add path for deleted tasks or
     * missing files.
     */
    public static int addTaskEnabled(DownloadInfo info, boolean isEnabled, BlockingQueue<DownloadInfo> queue, Hashtable<String, DownloadInfo> active) {
        synchronized (DownloadDatabase.class) { // 为避免并发问题 此处必须加同步锁
            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            if (isEnabled) {
                info.enableDownload();
            } else {
                info.unEnableDownload();
            }
            if (!taskCache.containsKey(info.getKey())) {
                DownloadCache.getCache().put(info.getKey(), info);
                if (enqueueTask(queue, active, info) > 0L) { // 添加成功 通知刷新列表
                    DownloadCallbackManager.getInstance().notifyDownloadEvent(DownloadEvent.DID_ADD_DOWNLOAD_ITEM, info);
                    pauseOneSilentTask(active, info);
                    return DownloadState.OPERATION_SUCCESS;
                } else { // 加入数据库失败 无任务记录 通知add任务失败
                    DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(DownloadState.OPERATION_FAILED, DownloadEvent.FAILED_DOWNLOAD, info);
                    return DownloadState.OPERATION_FAILED;
                }
            } else { // 已存在 通知add任务失败
                DownloadInfo saveInfo = taskCache.get(info.getKey());
                if (saveInfo.getDownloadPriority() < info.getDownloadPriority()) { // 可由新加入的动态修改到数据库
                    saveInfo.setDownloadPriority(DownloadInfo.DOWNLOAD_PRIORITY_10);
                    DownloadDao.saveDownloadInfo(saveInfo);
                }
                DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(DownloadState.OPERATION_ALREADY_EXIST, DownloadEvent.FAILED_DOWNLOAD, saveInfo);
                return DownloadState.OPERATION_ALREADY_EXIST;
            }
        }
    }


    // 其中不存在的自动添加到表中，并通知下载列表, 已存在的需要通过回调通知调用者查看错误信息
    public static void addTaskList(List<? extends DownloadInfo> list, BlockingQueue<DownloadInfo> queue, Hashtable<String, DownloadInfo> active) {
        // 为避免并发问题 此处必须加同步锁
        synchronized (DownloadDatabase.class) {
            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            List<DownloadInfo> infoList = new ArrayList<>();
            // Each new task is cached and queued, and may pause one silent task. Failures and
            // duplicates get their own error callback, while successes are sorted and sent once as
            // ADD_DOWNLOAD_LIST, even when that list is empty.
            for (DownloadInfo info : list) {
                if (!taskCache.containsKey(info.getKey())) { // 容错 防止已存在内存和数据库中
                    DownloadCache.getCache().put(info.getKey(), info);
                    if (enqueueTask(queue, active, info) > 0L) {
                        infoList.add(info);
                        pauseOneSilentTask(active, info);
                    } else {
                        DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(DownloadState.OPERATION_FAILED, DownloadEvent.FAILED_DOWNLOAD, info);
                    }
                } else { // 已存在 通知add任务失败
                    DownloadInfo saveInfo = taskCache.get(info.getKey());
                    if (saveInfo.getDownloadPriority() < info.getDownloadPriority()) { // 可由新加入的动态修改到数据库
                        // Raises priority as addTask does; here duplicates are never re-added,
                        // even when marked deleted or missing their file.
                        saveInfo.setDownloadPriority(DownloadInfo.DOWNLOAD_PRIORITY_10);
                        DownloadDao.saveDownloadInfo(saveInfo);
                    }
                    DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(DownloadState.OPERATION_ALREADY_EXIST, DownloadEvent.FAILED_DOWNLOAD, saveInfo);
                }
            }
            //统一排序
            Collections.sort(infoList, new DownloadInfoComparatorUtils());
            // 需要通知，刷新列表
            DownloadCallbackManager.getInstance().notifyDownloadListEvent(DownloadEvent.ADD_DOWNLOAD_LIST, infoList);
        }
    }

    // 添加普通任务时，暂停一个静默任务
    private static void pauseOneSilentTask(Hashtable<String, DownloadInfo> active,DownloadInfo info) {
        // 如果是静默任务则直接返回
        if (info.getDownloadPriority() == DownloadInfo.DOWNLOAD_PRIORITY_5){
            return;
        }
        // Stops at the first DOWNLOAD_PRIORITY_5 entry in the table's iteration order. That entry
        // is removed through the iterator, which avoids a ConcurrentModificationException, then
        // flagged as a paused silent task and reported. If no silent task is active, nothing
        // happens.
        Iterator<Map.Entry<String, DownloadInfo>> iterator = active.entrySet().iterator();
        while (iterator.hasNext()) {
            DownloadInfo downloadInfo = iterator.next().getValue();
            if (downloadInfo.getDownloadPriority() == DownloadInfo.DOWNLOAD_PRIORITY_5) {
                iterator.remove();
                downloadInfo.pauseSilenceDownload();
                DownloadCallbackManager.getInstance().notifyDownloadEvent(DownloadEvent.WILL_PAUSE_DOWNLOAD_ITEM, downloadInfo);
                return;
            }
        }
    }

    /**
     * 开始一个等待的任务, 在删除或者停止后需要
     */
    private static void notifyNextTask(BlockingQueue<DownloadInfo> waitQueue) {
        // peek leaves the head in the queue; the GET_NEXT_DOWNLOAD_INFO callback only announces
        // it. An empty queue sends nothing.
        DownloadInfo downloadInfo = waitQueue.peek();
        if(downloadInfo!=null){
            DownloadCallbackManager.getInstance().notifyDownloadEvent(DownloadEvent.GET_NEXT_DOWNLOAD_INFO, downloadInfo);
        }
    }

    /**
     * Pauses the cached object, takes it out of the waiting queue and announces the new head. The
     * WILL_PAUSE callback carries the passed info rather than the cached one. A task that is
     * already paused reports OPERATION_ALREADY_EXIST.
     */
    public static int pauseTask(DownloadInfo info, BlockingQueue<DownloadInfo> queue) {
        synchronized (DownloadDatabase.class) { // 为避免并发问题 此处必须加同步锁
            String key = info.getKey();
            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            if (taskCache.containsKey(key)) {
                DownloadInfo downloadInfo = taskCache.get(key);
                if (!downloadInfo.isPauseDownload()) {
                    downloadInfo.pauseDownload();
                    dequeueTask(queue, downloadInfo);
                    notifyNextTask(queue);
                    DownloadCallbackManager.getInstance().notifyDownloadEvent(DownloadEvent.WILL_PAUSE_DOWNLOAD_ITEM, info);
                    return DownloadState.OPERATION_SUCCESS;
                } else {
                    DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(DownloadState.OPERATION_ALREADY_EXIST, DownloadEvent.FAILED_DOWNLOAD, info);
                    return DownloadState.OPERATION_ALREADY_EXIST;
                }
            } else {
                DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(DownloadState.OPERATION_FAILED, DownloadEvent.FAILED_DOWNLOAD, info);
                return DownloadState.OPERATION_FAILED;
            }
        }
    }

    /**
     * Works on the static waitingQueue, so restoreQueues must have run first. Unlike pauseTask, it
     * sends no callback of its own; only notifyNextTask may fire. The two debug lines bracket the
     * wait for the lock.
     */
    public static int stopTask(DownloadInfo info) {
        // 为避免并发问题 此处必须加同步锁
        DownloadLog.debug("stopDownloadingTask：begin  synchronized before");
        synchronized (DownloadDatabase.class) {
            DownloadLog.debug("stopDownloadingTask：begin  synchronized later");
            String key = info.getKey();
            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            if (taskCache.containsKey(key)) {
                DownloadLog.debug("stopDownloadingTask：begin  containsKey later");
                DownloadInfo downloadInfo = taskCache.get(key);
                if (!downloadInfo.isStopDownload()) {
                    downloadInfo.stopDownload();
                    dequeueTask(waitingQueue, downloadInfo);
                    notifyNextTask(waitingQueue);
                    return DownloadState.OPERATION_SUCCESS;
                } else {
                    return DownloadState.OPERATION_ALREADY_EXIST;
                }
            } else {
                return DownloadState.OPERATION_FAILED;
            }
        }
    }

    /**
     * The cached task is marked deleted and saved, then dropped from the cache. If it is in the
     * active table it is flagged canceled, which removeIfDeleted checks once the task is no longer
     * cached; otherwise it is taken off the static waiting queue. The file and record are deleted
     * last, and success rests only on DownloadDao.deleteDownloadInfo returning above 0.
     */
    public static int deleteTask(DownloadInfo info, Hashtable<String, DownloadInfo> active) {
        // 为避免并发问题 此处必须加同步锁
        synchronized (DownloadDatabase.class) {
            String key = info.getKey();
            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            if (taskCache.containsKey(key)) {
                DownloadCallbackManager.getInstance().notifyDownloadEvent(DownloadEvent.WILL_DELETE_DOWNLOAD_ITEM, info);
                DownloadInfo downloadInfo = taskCache.get(key);
                downloadInfo.deleteDownload();
                DownloadDao.saveDownloadInfo(downloadInfo);
                taskCache.remove(key);
                if (active.contains(downloadInfo)) {
                    downloadInfo.setCanceled(true);
                } else {
                    dequeueTask(waitingQueue, downloadInfo);
                }
                notifyNextTask(waitingQueue);
                DownloadFilePathUtils.deleteFile(downloadInfo.getDownloadFilePath());
                if (DownloadDao.deleteDownloadInfo(downloadInfo) > 0) {
                    DownloadCallbackManager.getInstance().notifyDownloadEvent(DownloadEvent.DID_DELETE_DOWNLOAD_ITEM, info);
                    return DownloadState.OPERATION_SUCCESS;
                } else {
                    DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(DownloadState.DATABASE_ERROR_DELETE_FILE, DownloadEvent.FAILED_DOWNLOAD, info);
                    return DownloadState.DATABASE_ERROR_DELETE_FILE;
                }
            } else {
                return DownloadState.OPERATION_FAILED;
            }
        }
    }

    /**
     * Handles each task like deleteTask, but a task found in the active table is only marked
     * deleted and saved. It stays cached, keeps its file and is left out of the DID_DELETE list.
     * notifyNextTask runs once per removed task, and one list event is sent even when nothing was
     * deleted.
     */
    public static void deleteTaskList(List<? extends DownloadInfo> list, Hashtable<String, DownloadInfo> active) {
        // 为避免并发问题 此处必须加同步锁
        synchronized (DownloadDatabase.class) {
            List<DownloadInfo> infoList = new ArrayList<>();
            for (DownloadInfo info : list) {
                String key = info.getKey();
                HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
                if (taskCache.containsKey(key)) {
                    DownloadCallbackManager.getInstance().notifyDownloadEvent(DownloadEvent.WILL_DELETE_DOWNLOAD_ITEM, info);
                    DownloadInfo downloadInfo = taskCache.get(key);
                    downloadInfo.deleteDownload();
                    DownloadDao.saveDownloadInfo(downloadInfo);
                    if (active.contains(downloadInfo)) {
                        continue;
                    } else {
                        taskCache.remove(key);
                        dequeueTask(waitingQueue, downloadInfo);
                        notifyNextTask(waitingQueue);
                    }
                    DownloadFilePathUtils.deleteFile(downloadInfo.getDownloadFilePath());
                    if (DownloadDao.deleteDownloadInfo(downloadInfo) > 0) {
                        infoList.add(downloadInfo);
                    } else {
                        DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(DownloadState.DATABASE_ERROR_DELETE_FILE, DownloadEvent.FAILED_DOWNLOAD, info);
                    }
                }
            }
            DownloadCallbackManager.getInstance().notifyDownloadListEvent(DownloadEvent.DID_DELETE_DOWNLOAD_LIST, infoList);
        }
    }

    /**
     * Matches the passed object by value, then fetches the cached entry by key. Only a cached task
     * already marked deleted is removed from the database and cache, with a DID_DELETE callback.
     * Every other path, including the canceled cleanup, returns OPERATION_FAILED.
     */
    public static int removeIfDeleted(DownloadInfo info) {
        // 为避免并发问题 此处必须加同步锁
        synchronized (DownloadDatabase.class) {
            String key = info.getKey();

            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            if (taskCache.containsValue(info)) {
                DownloadInfo downloadInfo = taskCache.get(key);
                if (downloadInfo.isDeleteDownload()) {
                    DownloadDao.deleteDownloadInfo(downloadInfo);
                    taskCache.remove(key);
                    DownloadCallbackManager.getInstance().notifyDownloadEvent(DownloadEvent.DID_DELETE_DOWNLOAD_ITEM, info);
                    return DownloadState.OPERATION_SUCCESS;
                }
            } else if (info.isCanceled()) {
                // deleteTask already took this running task out; its last progress save may have
                // stored the record again.
                DownloadDao.deleteDownloadInfo(info);
            }
        }
        return DownloadState.OPERATION_FAILED;
    }

    public static void removeFailedTask(DownloadInfo info) {
        synchronized (DownloadDatabase.class) {
            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            // Only the cache changes here; the queue, active table and database record are left as
            // they are.
            if (taskCache.containsValue(info)) {
                taskCache.remove(info.getKey());
            }
            // The cache is keyed by the task's key. The 30001 error callback is sent whether or not
            // the task was found.
            DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(DownloadState.DATABASE_ERROR_NO, DownloadEvent.FAILED_DOWNLOAD, info);
        }
    }

    public static void removeErrorTask(DownloadInfo info) {
        synchronized (DownloadDatabase.class) {
            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            // Same steps as removeFailedTask; only the reported error state differs.
            if (taskCache.containsValue(info)) {
                taskCache.remove(info.getKey());
            }
            // The cache is keyed by the task's key. The 30002 error callback is sent whether or not
            // the task was found.
            DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(DownloadState.DATABASE_ERROR_NO_FILE, DownloadEvent.FAILED_DOWNLOAD, info);
        }
    }

    /**
     * For a cached, unfinished task the result of enqueueTask is ignored. A task already queued or
     * active therefore still gets the WAIT_START callback and OPERATION_SUCCESS. A finished task
     * returns OPERATION_SUCCESSED with no callback, and an unknown key reports failure.
     */
    public static int waitTask(DownloadInfo info, BlockingQueue<DownloadInfo> queue, Hashtable<String, DownloadInfo> active) {
        // 为避免并发问题 此处必须加同步锁
        synchronized (DownloadDatabase.class) {
            String key = info.getKey();
            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            if (taskCache.containsKey(key)) {
                DownloadInfo downloadInfo = taskCache.get(key);
                if (downloadInfo.isFinishDownload()) {
                    return DownloadState.OPERATION_SUCCESSED;
                } else {
                    enqueueTask(queue, active, downloadInfo);
                    pauseOneSilentTask(active,downloadInfo);
                    DownloadCallbackManager.getInstance().notifyDownloadEvent(DownloadEvent.WAIT_START_DOWNLOAD_ITEM, downloadInfo);
                    return DownloadState.OPERATION_SUCCESS;
                }
            } else {
                DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(DownloadState.OPERATION_FAILED, DownloadEvent.FAILED_DOWNLOAD, info);
                return DownloadState.OPERATION_FAILED;
            }
        }
    }

    public static int waitTaskEnabled(DownloadInfo info, boolean isEnabled, BlockingQueue<DownloadInfo> queue, Hashtable<String, DownloadInfo> active) {
        // 为避免并发问题 此处必须加同步锁
        synchronized (DownloadDatabase.class) {
            String key = info.getKey();
            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            if (taskCache.containsKey(key)) {
                DownloadInfo downloadInfo = taskCache.get(key);
                if (downloadInfo.isFinishDownload()) {
                    return DownloadState.OPERATION_SUCCESSED;
                } else {
                    // The flag is set on the cached object before enqueueTask, so the save there
                    // includes it whenever the task is queued; finished tasks keep their flag.
                    if (isEnabled) {
                        downloadInfo.enableDownload();
                    } else {
                        downloadInfo.unEnableDownload();
                    }
                    enqueueTask(queue, active, downloadInfo);
                    pauseOneSilentTask(active,downloadInfo);
                    DownloadCallbackManager.getInstance().notifyDownloadEvent(DownloadEvent.WAIT_START_DOWNLOAD_ITEM, downloadInfo);
                    return DownloadState.OPERATION_SUCCESS;
                }
            } else {
                DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(DownloadState.OPERATION_FAILED, DownloadEvent.FAILED_DOWNLOAD, info);
                return DownloadState.OPERATION_FAILED;
            }
        }
    }

    /**
     * 恢复静默任务
     */
    public static void resumeSilentTask(DownloadInfo info) {
        // 为避免并发问题 此处必须加同步锁
        synchronized (DownloadDatabase.class) {
            String key = info.getKey();
            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            if (taskCache.containsKey(key)) {
                DownloadInfo downloadInfo = taskCache.get(key);
                // 返还暂停静默标识，重新加入队列
                if (downloadInfo.isSilenceDownloadPause()){
                    downloadInfo.unPauseSilenceDownload();
                }
                // Uses the static queue and table from restoreQueues. The silence-pause flag is
                // cleared first so enqueueTask can set the task waiting. An unknown key, or a task
                // already queued or active, passes silently.
                enqueueTask(waitingQueue, activeTable, downloadInfo);
            }
        }
    }

    /**
     * Pauses each started or waiting task and removes it from the given queue. The explicit save
     * covers tasks that were not in the queue, for which dequeueTask saves nothing; queued tasks
     * end up saved twice. The active table is not touched, and one list event reports all paused
     * tasks.
     */
    public static void pauseAllTasks(BlockingQueue<DownloadInfo> queue) {
        synchronized (DownloadDatabase.class) {
            List<DownloadInfo> infoList = new ArrayList<>();
            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            for (Map.Entry<String, DownloadInfo> entry : taskCache.entrySet()) {
                DownloadInfo downloadInfo = entry.getValue();
                if (downloadInfo.isStartDownload() || downloadInfo.isWaitDownload()) {
                    downloadInfo.pauseDownload();
                    dequeueTask(queue, downloadInfo);
                    DownloadDao.saveDownloadInfo(downloadInfo);
                    infoList.add(downloadInfo);
                }
            }
            DownloadCallbackManager.getInstance().notifyDownloadListEvent(DownloadEvent.DID_PAUSE_DOWNLOAD_LIST, infoList);
        }
    }

    /**
     * Same steps as pauseAllTasks, using the stopped state and DID_STOP_DOWNLOAD_LIST.
     */
    public static void stopAllTasks(BlockingQueue<DownloadInfo> queue) {
        synchronized (DownloadDatabase.class) {
            List<DownloadInfo> infoList = new ArrayList<>();
            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            for (Map.Entry<String, DownloadInfo> entry : taskCache.entrySet()) {
                DownloadInfo downloadInfo = entry.getValue();
                if (downloadInfo.isStartDownload() || downloadInfo.isWaitDownload()) {
                    downloadInfo.stopDownload();
                    dequeueTask(queue, downloadInfo);
                    DownloadDao.saveDownloadInfo(downloadInfo);
                    infoList.add(downloadInfo);
                }
            }
            DownloadCallbackManager.getInstance().notifyDownloadListEvent(DownloadEvent.DID_STOP_DOWNLOAD_LIST, infoList);
        }
    }

    private static void persistTask(DownloadInfo info) {
        synchronized (DownloadDatabase.class) {
            DownloadDao.saveDownloadInfo(info);
        }
    }

    // 无回调
    public static void clearAllTasks(BlockingQueue<DownloadInfo> queue) {
        synchronized (DownloadDatabase.class) {
            // Empties the waiting queue, then removes every cache entry through the iterator so
            // the map is not changed behind the loop, saving each record as it goes. Records
            // remain in the database, and the active table is not touched.
            queue.clear();
            HashMap<String, DownloadInfo> taskCache = DownloadCache.getCache();
            if (taskCache.size() > 0) {
                Iterator<Map.Entry<String, DownloadInfo>> iterator = taskCache.entrySet().iterator();
                while (iterator.hasNext()) {
                    DownloadInfo downloadInfo = iterator.next().getValue();
                    iterator.remove();
                    DownloadDao.saveDownloadInfo(downloadInfo);
                }
            }
        }
    }
}
