/*
 * Runs one download request in a retry loop around a single attempt that subclasses provide in
 * performDownload. Subclasses fetch data through executeRangeRequest, which sends optional start
 * and end positions to the HttpStack and turns any non-2xx status into an IOException. Each
 * response is kept in lastResponse, so executeRequest can read its status when an attempt fails
 * with an IOException. Timeouts, auth failures and IO errors on a 200 response ask the request's
 * RetryPolicy whether to try again; when the policy refuses, the VolleyError it throws ends the
 * loop.
 */
package com.common.sdk.net.download.transfer;

import android.text.TextUtils;

import com.common.sdk.net.connect.http.HttpStack;
import com.common.sdk.net.connect.http.RetryPolicy;
import com.common.sdk.net.connect.http.center.tools.HttpLog;
import com.common.sdk.net.connect.http.error.AuthFailureError;
import com.common.sdk.net.connect.http.error.ServerError;
import com.common.sdk.net.connect.http.error.TimeoutError;
import com.common.sdk.net.connect.http.error.VolleyError;
import com.common.sdk.net.connect.http.util.ByteArrayPool;
import com.common.sdk.net.connect.http.util.VolleyLog;
import com.common.sdk.net.download.callback.error.DownloadState;
import com.common.sdk.net.download.interfaces.DownloadRequestExecutor;
import com.common.sdk.net.download.request.DownloadRequest;
import com.common.sdk.net.download.util.DownloadLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * 描述:下载基类
 */
public abstract class AbstractDownloader implements DownloadRequestExecutor {
    public static int UNSET_VALUE = -1;
    /**
     * 1024 * 100 = 102400 bytes, the buffer size FileDownloader asks the pool for on each write.
     */
    protected static int DEFAULT_BUFFER_SIZE = 1024 * 100;
    protected final HttpStack httpStack;

    protected final ByteArrayPool byteArrayPool;

    /**
     * Holds the most recent response so that executeRequest's IOException handler can read its
     * status code after the attempt has thrown.
     */
    HttpResponse lastResponse = null;

    public AbstractDownloader(HttpStack httpStack) {
        this(httpStack, new ByteArrayPool(DEFAULT_BUFFER_SIZE));
    }

    public AbstractDownloader(HttpStack httpStack, ByteArrayPool pool) {
        this.httpStack = httpStack;
        this.byteArrayPool = pool;

    }

    public HttpStack getHttpStack() {
        return httpStack;
    }

    @Override
    public int executeRequest(DownloadRequest request) throws VolleyError, Exception {
        // The loop ends only by a returned state code or a thrown exception; retryRequest either
        // returns, which starts another attempt, or throws.
        while (true) {
            // Cleared first so that a status from an earlier attempt is never read for a failure
            // that happens before a new response arrives.
            lastResponse = null;
            try {
                return attemptDownload(request);
            } catch (SocketTimeoutException e) {
                retryRequest("socket", request, new TimeoutError());
            } catch (ConnectTimeoutException e) {
                retryRequest("connection", request, new TimeoutError());
            } catch (MalformedURLException e) {
                // A malformed URL is not retried; it escapes as an unchecked exception.
                throw new RuntimeException("Bad URL " + request.getUrlWithQueryString(), e);
            } catch (IOException e) {
                HttpLog.error(e);
                // Stays 0 when no response was received, for example when the connection failed,
                // and 0 then takes the non-200 branch and returns NET_ERROR_NO_NET.
                int statusCode = 0;
                if (lastResponse != null) {
                    statusCode = lastResponse.getStatusLine().getStatusCode();
                }
                VolleyLog.e("Unexpected response code %d for %s", statusCode, request.getUrlWithQueryString());
                // For example, a 404 thrown by executeRangeRequest returns NET_ERROR_NO_NET at
                // once, and a 206 resume whose body read fails also returns it, since 206 is not
                // 200. A 401 or 403 goes through the retry policy instead.
                if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
                    retryRequest("auth", request, new AuthFailureError());
                } else if (statusCode != HttpStatus.SC_OK) {
                    // 非200的IO错误不再重试
                    return DownloadState.NET_ERROR_NO_NET;
                } else {
                    // An IOException with a 200 status means the failure came while the body was
                    // read, and that case is retried.
                    retryRequest("io socket", request, new TimeoutError());
                }
                DownloadLog.error("performRequest while");
            }
        }
    }

    protected int attemptDownload(DownloadRequest request) throws IOException, ServerError, VolleyError, Exception {
        // Each attempt, retries included, starts performDownload with a counter of 1.
        int retryCounter = 1;
        return performDownload(request, retryCounter);
    }

    protected abstract int performDownload(DownloadRequest request, int retryCounter) throws IOException, ServerError, VolleyError, Exception;

    protected HttpResponse executeRangeRequest(DownloadRequest request,
                                               String startPos, String endPos) throws IOException,
            AuthFailureError, Exception {
        Map<String, String> headers = null;
        DownloadLog.debug("lakshjfgdlajsstartPos:" + startPos + "...endPos:" + endPos);
        // Range headers are sent only when both positions are non-empty; otherwise the stack gets
        // null headers and a plain request.
        if (!TextUtils.isEmpty(startPos) && !TextUtils.isEmpty(endPos)) {
            headers = new HashMap<String, String>();
            // 起止位置交给HttpStack处理
            headers.put("startPos", startPos);
            headers.put("endPos", endPos);
        }
        // Assigned before the status check so that, when the IOException below is thrown,
        // executeRequest can still see the status code.
        lastResponse = httpStack.performRequest(request, headers);
        DownloadLog.debug("Network request success" + System.nanoTime());
        StatusLine statusLine = lastResponse.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        DownloadLog.debug(" statusCode : " + statusCode);
        // Any status from 200 to 299 passes, so both a full 200 reply and a 206 partial reply are
        // returned to the caller.
        if (!(statusCode >= HttpStatus.SC_OK && statusCode <= 299)) {
            DownloadLog.debug("(statusCode < 200 || statusCode > 299)" + statusCode);
            throw new IOException();
        }
        return lastResponse;
    }

    protected static void retryRequest(String logPrefix, DownloadRequest request,
                                       VolleyError exception) throws VolleyError {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        // Read before retry runs, so the marker shows the timeout of the attempt that just failed,
        // whatever retry does to the request.
        int oldTimeout = request.getCurrentTimeoutMs();
        try {
            // If the policy refuses another attempt, it throws; the give-up marker is added and
            // the error ends executeRequest.
            retryPolicy.retry(exception);
        } catch (VolleyError e) {
            request.addMarker(String.format("%s-timeout-giveup [timeout=%s]", logPrefix,
                    oldTimeout));
            throw e;
        }
        request.addMarker(String.format("%s-retry [timeout=%s]", logPrefix, oldTimeout));
    }

}
