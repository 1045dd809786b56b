/*
 * Delivers download callbacks by wrapping each notification in a Runnable and handing it to an
 * Executor, so listener methods run on the executor's thread instead of the thread that raised the
 * event. Each Runnable stores the callback, the event and its payload, then switches on the event
 * to call the one matching IDownloadCallback method. Item, list and failure notifications each
 * have their own Runnable type, and an event that a type's switch does not list is dropped
 * silently when the runnable runs. The failure path also collapses many internal error codes into
 * a few public ones.
 */
package com.common.sdk.net.download.callback;

import android.os.Handler;

import com.common.sdk.net.download.callback.error.DownloadEvent;
import com.common.sdk.net.download.callback.error.DownloadState;
import com.common.sdk.net.download.callback.interfaces.DownloadCallbackNotifier;
import com.common.sdk.net.download.callback.interfaces.IDownloadCallback;
import com.common.sdk.net.download.request.model.DownloadInfo;
import com.common.sdk.net.download.util.DownloadLog;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * 描述:回调事件分发
 */
public class CallbackExecutor implements DownloadCallbackNotifier {
    /**
     * Every notification goes through this one executor, so callbacks run in the order the
     * executor runs posted tasks.
     */
    private final Executor executor;

    /**
     * Posting to the handler makes each callback run later on that handler's looper thread.
     * DownloadCallbackManager passes a main-looper handler, so listeners run on the UI thread.
     */
    public CallbackExecutor(final Handler handler) {
        this.executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    /**
     * Callbacks run wherever the given executor runs its tasks; an executor that runs commands
     * inline would call listeners on the notifying thread.
     */
    public CallbackExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * Only a FAILED_DOWNLOAD event leads to a listener call; FailedDownloadRunnable ignores any
     * other event passed here.
     */
    @Override
    public void notifyItemWithCode(IDownloadCallback callback,
                                   int error, DownloadEvent event, DownloadInfo info) {
        executor.execute(new FailedDownloadRunnable(callback,
                error, event, info));
    }

    @Override
    public void notifyItem(IDownloadCallback callback,
                           DownloadEvent event, DownloadInfo info) {
        // Returns as soon as the runnable is queued, so the caller never waits on listener code.
        executor.execute(new ItemEventRunnable(callback, event, info));
    }

    @Override
    public void notifyList(IDownloadCallback callback,
                           DownloadEvent event, List<DownloadInfo> info) {
        executor.execute(new ListEventRunnable(callback, event,
                info));
    }

    @Override
    public void notifyListWithCode(IDownloadCallback callback, int reason, List<DownloadInfo> downloadInfoList) {
    }

    /**
     * 封布单个下载对象回调事件
     */
    private class ItemEventRunnable implements Runnable {

        /**
         * The constructor stores references only, so the listener sees the DownloadInfo's field
         * values at the time the runnable runs. FileDownloader keeps updating that same object, so
         * a progress event may show newer numbers than when it was posted.
         */
        private IDownloadCallback callback;
        private DownloadEvent event;
        private DownloadInfo info;

        public ItemEventRunnable(IDownloadCallback callback,
                                 DownloadEvent event, DownloadInfo info) {
            this.callback = callback;
            this.event = event;
            this.info = info;
        }

        @Override
        public void run() {
            // A null event throws NullPointerException here, on the executor's thread, not at post
            // time. List events and FAILED_DOWNLOAD reach the default branch and are dropped.
            switch (event) {
                case DID_ADD_DOWNLOAD_ITEM:
                    // The listener is called before logging, so if it throws, the log line is
                    // skipped and the exception escapes on the executor's thread.
                    callback.didAddDownloadItem(info);
                    DownloadLog.error("Callback didAddDownloadItem");
                    break;
                case WAIT_START_DOWNLOAD_ITEM:
                    callback.waitStartDownloadItem(info);
                    DownloadLog.error("Callback waitStartDownloadItem");
                    break;
                case WILL_START_DOWNLOAD_ITEM:
                    callback.willStartDownloadItem(info);
                    DownloadLog.error("Callback willStartDownloadItem");
                    break;
                case DID_START_DOWNLOAD_ITEM:
                    callback.didStartDownloadItem(info);
                    DownloadLog.error("Callback didStartDownloadItem");
                    break;
                case WILL_PAUSE_DOWNLOAD_ITEM:
                    callback.willPauseDownloadItem(info);
                    DownloadLog.error("Callback willPauseDownloadItem");
                    break;
                case DID_PAUSE_DOWNLOAD_ITEM:
                    callback.didPauseDownloadItem(info);
                    DownloadLog.error("Callback didPauseDownloadItem");
                    break;
                case PROGRESS_DOWNLOAD:
                    callback.onProgressDownload(info);
                    DownloadLog.error("Callback onProgressDownload");
                    break;
                case FINISHED_DOWNLOAD:
                    callback.onFinishedDownload(info);
                    DownloadLog.error("Callback onFinishedDownload");
                    break;
                case WILL_STOP_DOWNLOAD_ITEM:
                    callback.willStopDownloadItem(info);
                    DownloadLog.error("Callback willStopDownloadItem");
                    break;
                case DID_STOP_DOWNLOAD_ITEM:
                    callback.didStopDownloadItem(info);
                    DownloadLog.error("Callback didStopDownloadItem");
                    break;
                case WILL_DELETE_DOWNLOAD_ITEM:
                    callback.willDeleteDownloadItem(info);
                    DownloadLog.error("Callback willDeleteDownloadItem");
                    break;
                case DID_DELETE_DOWNLOAD_ITEM:
                    callback.didDeleteDownloadItem(info);
                    DownloadLog.error("Callback didDeleteDownloadItem");
                    break;
                case GET_NEXT_DOWNLOAD_INFO:
                    callback.getNextDownloadInfo(info);
                    DownloadLog.error("Callback getNextDownloadInfo");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 封装下载列表回调事件
     */
    private class ListEventRunnable implements Runnable {

        private IDownloadCallback callback;
        private DownloadEvent event;
        private List<DownloadInfo> list;

        public ListEventRunnable(IDownloadCallback callback,
                                 DownloadEvent event, List<DownloadInfo> list) {
            this.callback = callback;
            this.event = event;
            this.list = list;
        }

        @Override
        public void run() {
            // Only these six list events reach a listener; any other event posted through
            // notifyList is dropped.
            switch (event) {
                case INITIALIZATION_SUCCESS:
                    callback.initializationSuccess(list);
                    DownloadLog.error("Callback initializationSuccess");
                    break;
                case ADD_DOWNLOAD_LIST:
                    callback.didAddDownloadList(list);
                    DownloadLog.error("Callback didAddDownloadList");
                    break;
                case DID_PAUSE_DOWNLOAD_LIST:
                    callback.didPauseDownloadList(list);
                    DownloadLog.error("Callback didPauseDownloadList");
                    break;
                case DID_STOP_DOWNLOAD_LIST:
                    callback.didStopDownloadList(list);
                    DownloadLog.error("Callback didStopDownloadList");
                    break;
                case WAIT_START_DOWNLOAD_LIST:
                    callback.waitStartDownloadList(list);
                    DownloadLog.error("Callback waitStartDownloadList");
                    break;
                case DID_DELETE_DOWNLOAD_LIST:
                    callback.didDeleteDownloadList(list);
                    DownloadLog.error("Callback didDeleteDownloadList");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 封布单个下载对象错误回调事件
     */
    private class FailedDownloadRunnable implements Runnable {

        private IDownloadCallback callback;
        private int code;
        private DownloadEvent event;
        private DownloadInfo info;

        public FailedDownloadRunnable(IDownloadCallback callback,
                                      int code, DownloadEvent event, DownloadInfo info) {
            this.callback = callback;
            this.code = code;
            this.event = event;
            this.info = info;
        }

        @Override
        public void run() {
            // Only FAILED_DOWNLOAD is handled, and any other event does nothing, not even a log
            // line.
            switch (event) {
                case FAILED_DOWNLOAD:
                    DownloadLog
                            .error("Callback onFailedDownload : " + code);
                    // The raw code appears only in the log above. For example,
                    // DATABASE_ERROR_NO_FILE from FileDownloader becomes DATABASE_ERROR, and
                    // NET_ERROR_DOWNLOAD_IOEXCEPTION becomes NET_ERROR.
                    int errorCode;
                    // 内部错误码归并为对外错误码
                    switch (code) {

                        // 网络问题
                        case DownloadState.NET_ERROR_NO_NET:
                        case DownloadState.NET_ERROR_DEFAULT_NET_FAILED:
                        case DownloadState.NET_ERROR_UNKNOWN:
                        case DownloadState.NET_ERROR_DOWNLOAD_IOEXCEPTION:
                        case DownloadState.NET_ERROR_DOWNLOAD_FILE_IOEXCEPTION:
                        case DownloadState.NET_ERROR_DOWNLOAD_INIT_EXCEPTION:
                        case DownloadState.NET_ERROR_DOWNLOAD_CLOSE_FILE_IO_EXCEPTION:
                            errorCode = DownloadState.NET_ERROR;
                            break;

                        case DownloadState.DATABASE_ERROR_NO:
                        case DownloadState.DATABASE_ERROR_NO_FILE:
                        case DownloadState.DATABASE_ERROR_DELETE_FILE:
                            errorCode = DownloadState.DATABASE_ERROR;
                            break;

                        // Storage and missing-data codes pass through unchanged, so listeners can
                        // tell these cases apart.
                        case DownloadState.SD_NO_SPACE:
                            errorCode = DownloadState.SD_NO_SPACE;
                            break;
                        case DownloadState.SD_NO_USE:
                            errorCode = DownloadState.SD_NO_USE;
                            break;
                        case DownloadState.SD_SPACE_SMALL:
                            errorCode = DownloadState.SD_SPACE_SMALL;
                            break;

                        case DownloadState.NO_DATA:
                            errorCode = DownloadState.NO_DATA;
                            break;

                        // Any code not listed falls here. For example, NET_ERROR_NO_NET, which
                        // AbstractDownloader returns for a non-200 IO failure, is listed above and
                        // becomes NET_ERROR, while a success or pause code posted by mistake would
                        // arrive as OTHER_ERROR.
                        default:
                            errorCode = DownloadState.OTHER_ERROR;
                            break;
                    }
                    // Listeners get only the collapsed code.
                    callback.onFailedDownload(info, errorCode);
                    break;
                default:
                    break;
            }
        }
    }
}
