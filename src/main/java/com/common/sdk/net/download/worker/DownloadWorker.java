/*
 * Runs download tasks one after another on its own thread. It blocks on the task queue supplied by
 * the caller and records each taken task in the in-progress map under its key, removing it again
 * once handled. Tasks not in the waiting or started state are skipped. The rest get a will-start
 * callback, run through FileDownloader, and have the returned status code turned by dispatchStatus
 * into queue updates and callbacks. The loop ends only when a stop has been requested, not after a
 * single failure.
 */
package com.common.sdk.net.download.worker;

import com.common.sdk.net.connect.http.HttpStack;
import com.common.sdk.net.download.callback.DownloadCallbackManager;
import com.common.sdk.net.download.callback.error.DownloadEvent;
import com.common.sdk.net.download.callback.error.DownloadState;
import com.common.sdk.net.download.queue.DownloadQueueManager;
import com.common.sdk.net.download.request.DownloadRequest;
import com.common.sdk.net.download.request.model.DownloadInfo;
import com.common.sdk.net.download.transfer.FileDownloader;
import com.common.sdk.net.download.util.DownloadFilePathUtils;
import com.common.sdk.net.download.util.DownloadLog;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;

/**
 * 下载线程
 */
public class DownloadWorker extends StoppableThread {
    
    private BlockingQueue<DownloadInfo> downloadQueue;
    /**
     * Tasks this worker is currently handling, keyed by task key; entries are added on take and
     * removed in finally.
     */
    private Hashtable<String, DownloadInfo> downloadingMap;
    private HttpStack httpStack;

    File downloadDir = DownloadFilePathUtils.getDownloadFile();
    
    public DownloadWorker(HttpStack httpStack,BlockingQueue<DownloadInfo> downloadQueue,Hashtable<String, DownloadInfo> downloadingMap){
        super();
        this.httpStack = httpStack;
        this.downloadQueue = downloadQueue;
        this.downloadingMap = downloadingMap;
    }
    
    
    public void run() {
        DownloadInfo downloadInfo;
        while(true){
            
            // The stopRequested check is needed because catching InterruptedException clears the
            // interrupt status, so isInterrupted alone could miss a stop.
            if(isInterrupted() || stopRequested){
                return;
            }
            
            try {
                // Blocks until a task is available; the task is registered in the map before its
                // state is checked.
                downloadInfo = downloadQueue.take();
                //取出后加入正在下载的任务
                downloadingMap.put(downloadInfo.getKey(), downloadInfo);
                DownloadLog.debug("time downloadQueue.take()"+System.nanoTime());
            } catch (InterruptedException e) {
               
                DownloadLog.error(e);
                // An interrupt without a stop request only wakes take(), and the loop goes back to
                // waiting.
                if(stopRequested){
                   return; 
                }
                
               continue;
            } 
            
            //过滤状态不合法的任务
            if(!downloadInfo.isWaitDownload() && !downloadInfo.isStartDownload()){
                // Tasks in any state other than waiting or started are dropped from the map and
                // skipped without callbacks.
                downloadingMap.remove(downloadInfo.getKey());
                continue;
            }
            
            try {
                DownloadCallbackManager.getInstance().notifyDownloadEvent(
                        DownloadEvent.WILL_START_DOWNLOAD_ITEM, downloadInfo);
                FileDownloader downloader = new FileDownloader(httpStack);
                // executeRequest runs the transfer for this task on the current thread and returns
                // a DownloadState code.
                int statusSign = downloader.executeRequest(new DownloadRequest(downloadInfo));
                dispatchStatus(statusSign,downloadInfo);
            } catch (Exception e) {
                // An Exception or an Error is reported as NET_ERROR_DEFAULT_NET_FAILED. The worker
                // then keeps serving the queue unless a stop was requested, and the finally block
                // still clears the map entry.
                DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(
                        DownloadState.NET_ERROR_DEFAULT_NET_FAILED,
                        DownloadEvent.FAILED_DOWNLOAD, downloadInfo);

                DownloadLog.error(e);
                if(stopRequested){
                    return;
                }
            } catch (Error e){
                DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(
                        DownloadState.NET_ERROR_DEFAULT_NET_FAILED,
                        DownloadEvent.FAILED_DOWNLOAD, downloadInfo);
                
                DownloadLog.error(e);
                if(stopRequested){
                    return;
                }
            } finally{
                //移除任务
                downloadingMap.remove(downloadInfo.getKey());
            }
        }
    }
    
    /**
     * 停止线程
     */
    @Override
    public void requestStop() {
        super.requestStop();
    }
    
    
    /**
     * Known codes either save the task through updateTaskRecord and fire a matching event, or pass
     * it to a DownloadQueueManager removal or resume path. Any other code is treated as a failure.
     */
    private void dispatchStatus(int status,DownloadInfo downloadInfo){
        switch (status) {
        case DownloadState.DATABASE_ERROR_NO:
            // The file at the task's download path is deleted before the task is removed as
            // failed.
            DownloadFilePathUtils.deleteFile(downloadInfo.getDownloadFilePath());
            DownloadQueueManager.removeFailedTask(downloadInfo);
            break;
        case DownloadState.DOWNLOAD_SUCCESS:
            DownloadQueueManager.updateTaskRecord(downloadInfo);
            DownloadCallbackManager.getInstance().notifyDownloadEvent(
                    DownloadEvent.FINISHED_DOWNLOAD, downloadInfo);
            break;
        case DownloadState.DATABASE_ERROR_NO_FILE:
            // Unlike the DATABASE_ERROR_NO case, no file is deleted here before the task is
            // removed.
            DownloadQueueManager.removeErrorTask(downloadInfo);
            break;
        case DownloadState.DOWNLOAD_PAUSE_SUCCESS:
            DownloadQueueManager.updateTaskRecord(downloadInfo);
            DownloadCallbackManager.getInstance().notifyDownloadEvent(
                    DownloadEvent.DID_PAUSE_DOWNLOAD_ITEM, downloadInfo);
            break;
        case DownloadState.DOWNLOAD_STOP_SUCCESS:
            DownloadQueueManager.updateTaskRecord(downloadInfo);
            DownloadCallbackManager.getInstance().notifyDownloadEvent(
                    DownloadEvent.DID_STOP_DOWNLOAD_ITEM, downloadInfo);
            break;
        case DownloadState.DOWNLOAD_THREAD_DELETY_SUCCESS:
            DownloadFilePathUtils.deleteFile(downloadInfo.getDownloadFilePath());
            DownloadQueueManager.removeIfDeleted(downloadInfo);
            break;
        case DownloadState.DOWNLOAD_SILENCE_PAUSE_SUCCESS:
            // A silent pause hands the task to resumeSilentTask and is reported to listeners as a
            // stop event.
            DownloadQueueManager.resumeSilentTask(downloadInfo);
            DownloadCallbackManager.getInstance().notifyDownloadEvent(
                    DownloadEvent.DID_STOP_DOWNLOAD_ITEM, downloadInfo);
            break;
        default:
            // For unlisted codes the task is marked stopped and saved, and the raw code is passed
            // on as the error state of a FAILED_DOWNLOAD event.
            downloadInfo.stopDownload();
            DownloadQueueManager.updateTaskRecord(downloadInfo);
            DownloadCallbackManager.getInstance().notifyDownloadErrorEvent(
                    status,
                    DownloadEvent.FAILED_DOWNLOAD, downloadInfo);
            break;

        }
    }   
}
