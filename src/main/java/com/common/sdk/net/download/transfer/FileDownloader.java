/*
 * Performs one download attempt for a DownloadRequest and writes the response body into the
 * request's file, resuming from the stored byte count when it is greater than zero. It first
 * checks that the database state agrees with whether the file exists and that the DownloadInfo has
 * the required fields. It then fetches the response with range positions when resuming, and for a
 * fresh start it records the content length after a storage space check. While streaming, it
 * updates the task record after each chunk, posts start and progress events through
 * DownloadCallbackManager, and stops when the stream ends, a pause, stop, delete or silent-pause
 * flag is set, or the task is canceled. resolveResult turns the final state into the DownloadState
 * code returned to AbstractDownloader.executeRequest.
 */
package com.common.sdk.net.download.transfer;

import com.android.sohu.sdk.common.toolbox.LogUtils;
import com.android.sohu.sdk.common.toolbox.StorageUtils;
import com.common.sdk.net.connect.http.HttpStack;
import com.common.sdk.net.connect.http.error.ServerError;
import com.common.sdk.net.connect.http.error.VolleyError;
import com.common.sdk.net.download.callback.DownloadCallbackManager;
import com.common.sdk.net.download.callback.error.DownloadEvent;
import com.common.sdk.net.download.callback.error.DownloadState;
import com.common.sdk.net.download.queue.DownloadQueueManager;
import com.common.sdk.net.download.request.DownloadRequest;
import com.common.sdk.net.download.request.model.DownloadInfo;
import com.common.sdk.net.download.util.DownloadFilePathUtils;
import com.common.sdk.net.download.util.DownloadLog;
import com.sohu.trafficstatistics.util.TrafficStatisticUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * 描述:文件下载
 */
public class FileDownloader extends AbstractDownloader {

    public FileDownloader(HttpStack httpStack) {
        super(httpStack);
    }

    /**
     * The four branches cover every mix of the two flags: matching states proceed, a file without
     * a downloading record gives DATABASE_ERROR_NO, and a downloading record without a file gives
     * DATABASE_ERROR_NO_FILE.
     */
    @Override
    protected int performDownload(DownloadRequest request, int retryCounter)
            throws IOException, ServerError, VolleyError, Exception {

        // 数据库状态与本地文件状态一致时才开始下载
        if (request.isDownloadingDbState() && request.isHasSdFile()) {
            return prepareDownload(request);
        } else if (!request.isDownloadingDbState() && !request.isHasSdFile()) {
            return prepareDownload(request);
        } else if (!request.isDownloadingDbState() && request.isHasSdFile()) {
            return DownloadState.DATABASE_ERROR_NO;
        } else if (request.isDownloadingDbState() && !request.isHasSdFile()) {
            return DownloadState.DATABASE_ERROR_NO_FILE;
        } else {
            return DownloadState.NET_ERROR_UNKNOWN;
        }
    }

    private int prepareDownload(DownloadRequest request)
            throws IOException, VolleyError, Exception {
        HttpEntity entity = null;
        DownloadInfo info = request.getDownloadInfo();
        DownloadLog.debug("Ready to start networking" + System.nanoTime());
        // A null info, an empty package name or download path, a version code of 0 or a priority
        // of 0 returns NO_DATA before any network request.
        if (info == null || ((info.getPackageName() == null || info.getPackageName().equals(""))
                || info.getVersionCode() == 0
                || (info.getDownloadPath() == null || info.getDownloadPath().equals(""))
                || info.getDownloadPriority() == 0)) {
            return DownloadState.NO_DATA;
        }
        String fileName = info.getDownloadPath();
        long alreadyDownloadSize = info.getAlreadyDownloadSize();
        // A zero or negative stored size means a fresh start, so no range is sent.
        if (alreadyDownloadSize <= 0) {
            lastResponse = executeRangeRequest(request, null, null);
        } else {
            // For example, 40960 bytes already stored of a 1024000-byte file sends startPos
            // "40960" and endPos "1024000".
            lastResponse = executeRangeRequest(request, String.valueOf(alreadyDownloadSize), String.valueOf(info.getFileSize()));
            // A server that ignores the range answers 200 with the whole file, which then starts
            // again from the beginning.
            if (lastResponse.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
                info.setAlreadyDownloadSize(-alreadyDownloadSize);
            }
        }

        // A response with no entity gives NET_ERROR_UNKNOWN without touching the file or firing
        // any event.
        if (lastResponse.getEntity() != null) {
            entity = lastResponse.getEntity();
            info.startDownload();
            // Only a fresh start, or a resume whose range was ignored, reads the size from the
            // response; a real resume keeps the stored file size.
            if (info.getAlreadyDownloadSize() <= 0) {
                long fileSize = entity.getContentLength();
                // HttpEntity reports a negative length when it is unknown, so that case and an
                // empty body both take the NET_ERROR branch below.
                info.setFileSize(fileSize);
                if (fileSize <= 0) {
                    entity.consumeContent();
                    return DownloadState.NET_ERROR;
                } else {
                    long availableSpace = StorageUtils.getAvailableSpace();// 内存卡可用空间
                    // 需要下载文件的长度
                    long needDownloadSpace = fileSize;
                    // 判断内存空间是否不足
                    if (!DownloadFilePathUtils.isSpaceSmall()
                            || needDownloadSpace > availableSpace) {
                        entity.consumeContent();
                        return DownloadState.SD_SPACE_SMALL;
                    } else {
                        DownloadLog.debug("Get the size success, the size of："
                                + fileSize
                                + "Prepare to enter the database" + System.nanoTime());
                        // Stores the file size before any bytes are written, so the record has the
                        // total for later resumes and percentage figures.
                        DownloadQueueManager.updateTaskRecord(info);
                    }
                }
            }
            return writeResponseToFile(request, lastResponse);
        } else {
            DownloadLog.debug("Networking failure" + System.nanoTime());
            return DownloadState.NET_ERROR_UNKNOWN;
        }

    }

    private int writeResponseToFile(DownloadRequest request, HttpResponse response) throws IOException {
        int count = 0;
        File downloadFile = request.getDownloadFile();
        // 获取下载对象
        DownloadInfo info = request.getDownloadInfo();
        // "rwd" makes every write reach storage synchronously. setLength, inside the try so that a
        // failure closes the file and the body, preallocates the file to the full expected size.
        RandomAccessFile randomAccessFile = new RandomAccessFile(downloadFile, "rwd");
        byte[] buffer = byteArrayPool.getBuf(AbstractDownloader.DEFAULT_BUFFER_SIZE);

        HttpEntity entity = null;
        InputStream content = null;
        try {
            if (response == null) {
                return DownloadState.NET_ERROR_UNKNOWN;
            }
            entity = response.getEntity();
            if (entity == null) {
                return DownloadState.NET_ERROR_UNKNOWN;
            }
            content = entity.getContent();

            if (content == null) {
                return DownloadState.NET_ERROR_DOWNLOAD_IOEXCEPTION;
            }
            randomAccessFile.setLength(info.getFileSize());
            // Writing starts at the stored byte count, so resumed data goes right after the bytes
            // already on disk.
            randomAccessFile.seek(info.getAlreadyDownloadSize());
            DownloadCallbackManager.getInstance()
                    .notifyDownloadEvent(DownloadEvent.DID_START_DOWNLOAD_ITEM, info);
            // These track the last progress report, which is what the speed and percentage
            // calculations compare against.
            float elapsedMs = 0, bytesSinceReport = 0;
            long now = 0, downloadedSize = info
                    .getAlreadyDownloadSize(), lastReportTime = System
                    .currentTimeMillis(), lastReportSize = downloadedSize;
            // read runs before the flag checks, so a chunk read just as a pause or cancel is set
            // is dropped unwritten. The stored size does not count it, so the next resume asks for
            // those bytes again.
            while ((count = content.read(buffer)) != -1
                    && (shouldContinue(info)) && !info.isCanceled()) {
                TrafficStatisticUtil.recordData(request.getUrlWithQueryString(), count);
                randomAccessFile.write(buffer, 0, count);
                DownloadLog.debug("lakshjfgdlajsAlreadyDownloadSize:" + info.getAlreadyDownloadSize() + "...count:" + count + "...in.available():" + content.available());
                // 将实时下载累加数据更新到数据库
                info.setAlreadyDownloadSize(count);
                // The record is updated after every chunk, so an interrupted download resumes from
                // the last chunk written.
                DownloadQueueManager.updateTaskRecord(info);
                now = System.currentTimeMillis();
                downloadedSize = info.getAlreadyDownloadSize();
                bytesSinceReport = Math.abs(downloadedSize - lastReportSize);
                elapsedMs = Math.abs(now - lastReportTime);
                // Reports when more than a second has passed, or when the total equals this chunk
                // alone, as on the first read of a download that started from zero.
                if (elapsedMs > 1000 || downloadedSize == count) {
                    // Bytes per second; for example, 200000 bytes over 1250 ms gives 160000.
                    info.setSpeed(elapsedMs == 0 ? 0 : bytesSinceReport * 1000 / elapsedMs);
                    // For example, 512000 of 1024000 bytes gives 50.
                    float percent = downloadedSize * 100 / info.getFileSize();
                    info.setDownloadPercentage((int) percent);
                    lastReportSize = downloadedSize;
                    lastReportTime = now;
                    // 下载进度数据回调
                    DownloadCallbackManager.getInstance()
                            .notifyDownloadEvent(DownloadEvent.PROGRESS_DOWNLOAD, info);
                    DownloadLog.debug(info
                            .toString()
                            + "  aplkDownloadModel getAlreadyDownloadSize : "
                            + info.getAlreadyDownloadSize()
                            + " count:"
                            + count
                            + "buffer.length:"
                            + buffer.length
                            + "myDownloadInfo.getAlreadyDownloadSize()"
                            + info.getAlreadyDownloadSize()
                            + "Download the rest："
                            + (info.getFileSize() - info.getAlreadyDownloadSize()));
                }
            }
            // Reached after end of stream or a stop condition; an IOException from read or write
            // skips this and reaches executeRequest instead.
            return resolveResult(info);
        } finally {
            // The buffer goes back to the pool, and the stream, file and entity are closed whether
            // the method returned a code or threw. Close failures are only logged.
            byteArrayPool.returnBuf(buffer);
            try {
                if (content != null) {
                    content.close();
                }
                randomAccessFile.close();
                if (entity != null) {
                    entity.consumeContent();
                }
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
    }

    private boolean shouldContinue(DownloadInfo info) {
        // Any one of these four flags stops the copy loop after the current read.
        if (info.isPauseDownload() || info.isStopDownload()
                || info.isDeleteDownload()
                || info.isSilenceDownloadPause()) {
            return false;
        }
        return true;
    }

    /**
     * Deletion is checked first, so a deleted task (or a running one that deleteTask canceled)
     * reports 50004 even when all bytes arrived. A size one byte over the file size also counts
     * as finished.
     */
    private int resolveResult(DownloadInfo info) {
        if (info.isDeleteDownload() || info.isCanceled()) {
            return DownloadState.DOWNLOAD_THREAD_DELETY_SUCCESS;
        } else if ((info.getAlreadyDownloadSize() == info.getFileSize()) || (info.getAlreadyDownloadSize() == info.getFileSize() + 1L)) {
            info.finishDownload();
            return DownloadState.DOWNLOAD_SUCCESS;
        } else if (info.isPauseDownload()) {
            return DownloadState.DOWNLOAD_PAUSE_SUCCESS;
        } else if (info.isStopDownload()) {
            return DownloadState.DOWNLOAD_STOP_SUCCESS;
        } else if (info.isSilenceDownloadPause()) {
            return DownloadState.DOWNLOAD_SILENCE_PAUSE_SUCCESS;
        } else {
            return DownloadState.NET_ERROR_UNKNOWN;
        }
    }

}
