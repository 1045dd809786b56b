/*
 * Keeps the process-wide set of download listeners and fans each download event out to all of
 * them. Each notify method copies the list under a lock, then posts one runnable per listener
 * through a CallbackExecutor bound to the main looper, so listeners are called later on the UI
 * thread. A newly registered listener at once receives INITIALIZATION_SUCCESS with the current
 * normal task list. Every read or change of the list holds the DownloadDatabase class lock, which
 * is shared with any other code that synchronizes on that class.
 */
package com.common.sdk.net.download.callback;

import android.os.Handler;
import android.os.Looper;

import com.common.sdk.net.download.callback.error.DownloadEvent;
import com.common.sdk.net.download.callback.interfaces.DownloadCallbackNotifier;
import com.common.sdk.net.download.callback.interfaces.IDownloadCallback;
import com.common.sdk.net.download.queue.DownloadDatabase;
import com.common.sdk.net.download.queue.DownloadQueueManager;
import com.common.sdk.net.download.request.model.DownloadInfo;
import com.common.sdk.net.download.util.DownloadLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 对外部回调管理
 */
public class DownloadCallbackManager {

    /**
     * Registration order is the order in which each event is posted to listeners.
     */
    protected List<IDownloadCallback> callbacks = new ArrayList<IDownloadCallback>();
    private final DownloadCallbackNotifier dispatcher;

    /**
     * The main-looper Handler is created on first getInstance, and listener methods always run on
     * that thread.
     */
    private DownloadCallbackManager() {
        dispatcher = new CallbackExecutor(new Handler(
                Looper.getMainLooper()));
    }

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization makes that creation happen once even under concurrent calls.
     */
    private static class SingletonHolder {
        static final DownloadCallbackManager INSTANCE = new DownloadCallbackManager();
    }

    public static DownloadCallbackManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A null listener throws NullPointerException before the list is touched.
     */
    public void registerCallback(IDownloadCallback callback) {
        synchronized (DownloadDatabase.class) {
            if (callback == null) {
                throw new NullPointerException("registerObserver is null");
            }
            long time1 = System.currentTimeMillis();
            // contains compares by equals, so registering the same listener again does nothing,
            // and it gets no second INITIALIZATION_SUCCESS.
            if (!callbacks.contains(callback)) {
                long time2 = System.currentTimeMillis();
                DownloadLog.debug("CallbackObservableTime " + (time2 - time1));
                // 核心方法
                callbacks.add(callback);
                long time3 = System.currentTimeMillis();
                DownloadLog.debug("CallbackObservableTime " + (time3 - time2));
                // 特判，立即首次回调
                dispatcher.notifyList(callback,
                        DownloadEvent.INITIALIZATION_SUCCESS,
                        DownloadQueueManager.getNormalTaskList());
                long time4 = System.currentTimeMillis();
                DownloadLog.debug("CallbackObservableTime " + (time4 - time3));
            }
        }
    }

    public void unregisterCallback(IDownloadCallback callback) {
        synchronized (DownloadDatabase.class) {
            // Runnables already posted for this listener still run after removal, because they
            // hold their own reference to it.
            callbacks.remove(callback);
        }
    }

    public void clearCallbacks() {
        synchronized (DownloadDatabase.class) {
            callbacks.clear();
        }
    }

    public void notifyDownloadEvent(DownloadEvent event, DownloadInfo info) {
        synchronized (DownloadDatabase.class) {
            // The copy fixes which listeners get this event; the loop only posts runnables, so the
            // lock is held briefly and no listener code runs under it.
            IDownloadCallback[] snapshot = new IDownloadCallback[callbacks.size()];
            callbacks.toArray(snapshot);
            for (IDownloadCallback callback : snapshot) {
                dispatchEvent(callback, event, info);
            }
        }
    }

    public void notifyDownloadListEvent(DownloadEvent event,
                                        List<DownloadInfo> list) {
        synchronized (DownloadDatabase.class) {
            IDownloadCallback[] snapshot = new IDownloadCallback[callbacks.size()];
            callbacks.toArray(snapshot);
            for (IDownloadCallback callback : snapshot) {
                dispatchListEvent(callback, event, list);
            }
        }
    }

    public void notifyDownloadErrorEvent(int error, DownloadEvent event,
                                         DownloadInfo info) {
        synchronized (DownloadDatabase.class) {
            IDownloadCallback[] snapshot = new IDownloadCallback[callbacks.size()];
            callbacks.toArray(snapshot);
            for (IDownloadCallback callback : snapshot) {
                dispatchErrorEvent(callback, error, event, info);
            }
        }
    }

    private void dispatchErrorEvent(IDownloadCallback callback,
                                    int error, DownloadEvent event, DownloadInfo info) {
        dispatcher.notifyItemWithCode(callback, error, event, info);
    }

    private void dispatchErrorListEvent(IDownloadCallback callback,
                                        int error, DownloadEvent event, List<DownloadInfo> info) {
        dispatcher.notifyListWithCode(callback, error, info);
    }

    /**
     * 普通类回调事件
     */
    private void dispatchEvent(IDownloadCallback callback,
                               DownloadEvent event, DownloadInfo info) {
        dispatcher.notifyItem(callback, event, info);

    }

    /**
     * 普通类回调事件
     */
    private void dispatchListEvent(IDownloadCallback callback,
                                   DownloadEvent event, List<DownloadInfo> list) {
        dispatcher.notifyList(callback, event, list);

    }
}
