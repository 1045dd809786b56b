/*
 * Executes a request through an HttpStack, looping until it returns a response or throws. Each
 * attempt adds conditional headers from the request's cache entry, reads the body through a pooled
 * buffer, records traffic and logs slow responses. A 304 returns the cached bytes and a 2xx
 * returns the body. Any other outcome is raised as an IOException and sorted into retryable cases,
 * which consult the request's RetryPolicy, or terminal errors.
 */
package com.common.sdk.net.connect.http;

import android.os.SystemClock;

import com.android.sohu.sdk.common.toolbox.LogUtils;
import com.common.sdk.net.connect.cache.ResourceCache.CacheEntry;
import com.common.sdk.net.connect.http.center.tools.HttpLog;
import com.common.sdk.net.connect.http.error.AuthFailureError;
import com.common.sdk.net.connect.http.error.BaseNetworkError;
import com.common.sdk.net.connect.http.error.RedirectLimitError;
import com.common.sdk.net.connect.http.error.ServerError;
import com.common.sdk.net.connect.http.error.TimeoutError;
import com.common.sdk.net.connect.http.error.VolleyError;
import com.common.sdk.net.connect.http.error.WrappedNetworkError;
import com.common.sdk.net.connect.http.util.ByteArrayPool;
import com.common.sdk.net.connect.http.util.PooledByteArrayOutputStream;
import com.common.sdk.net.connect.http.util.VolleyLog;
import com.sohu.trafficstatistics.util.TrafficStatisticUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.cookie.DateUtils;

public class BasicNetwork implements Network {
	private static final String LOG_TAG = "basicNetWork";
	
	protected static final boolean DEBUG = VolleyLog.DEBUG;
	public static final long DEFAULT_DISK_CACHE_SIZE = 5 * 1024 * 1024;
	
    /**
     * Responses that take longer than this many milliseconds are logged even when debug logging is
     * off.
     */
    private static int SLOW_REQUEST_THRESHOLD_MS = 3000;
    /**
     * Byte limit given to the pool that the one-argument constructor creates.
     */
    private static int DEFAULT_POOL_SIZE = 4096;

    protected final HttpStack httpStack;

    protected final ByteArrayPool byteArrayPool;

    public BasicNetwork(HttpStack httpStack) {
        this(httpStack, new ByteArrayPool(DEFAULT_POOL_SIZE));
    }

    public BasicNetwork(HttpStack httpStack, ByteArrayPool pool) {
        this.httpStack = httpStack;
        this.byteArrayPool = pool;
    }

    @Override
    public NetworkResponseEx performRequest(DaylilyRequest request) throws VolleyError {
        // Taken once before the loop, so the logged lifetime covers every retry, not just the last
        // attempt.
        long requestStart = SystemClock.elapsedRealtime();
        while (true) {
            HttpResponse httpResponse = null;
            byte[] entityContent = null;
            // Re-created on each attempt, so an error response never carries headers from an
            // earlier try.
            Map<String, String> responseHeaders = new HashMap<String, String>();

            try {
                Map<String, String> headers = new HashMap<String, String>();
                // With a stored ETag or last-modified time, the server may answer 304 instead of
                // resending the body.
                addCacheHeaders(headers, request.getCacheEntry());
                httpResponse = httpStack.performRequest(request, headers);
                
                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                HttpEntity httpEntity = httpResponse.getEntity();
                responseHeaders = convertHeaders(httpResponse.getAllHeaders());
                
                if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
                    // A 304 returns the cached body, or null data if there is no cache entry, with
                    // notModified set so callers reuse their cached copy.
                    return new NetworkResponseEx(HttpStatus.SC_NOT_MODIFIED, request.getCacheEntry() == null ? null : request.getCacheEntry().data, responseHeaders, true);
                }
                
                // Handle redirect
                if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY || statusCode == HttpStatus.SC_MOVED_PERMANENTLY) {
                    // The Location target is stored, but the 3xx status still fails the 2xx check
                    // below and goes through the redirect retry branch.
                    request.setRedirectUrl(responseHeaders.get("Location"));
                }
                
                if (httpEntity != null) {
                    entityContent = entityToBytes(httpResponse.getEntity());
                    if (entityContent != null) {
                    	if (request instanceof ImageRequest) {
                    		TrafficStatisticUtil.recordImage(request.getUrlWithQueryString(), entityContent.length);
                    	}else {
                    		TrafficStatisticUtil.recordData(request.getUrlWithQueryString(), entityContent.length);
                    	}
                    }
                } else {
                    // A missing entity becomes an empty body rather than null, so a bodiless 2xx
                    // succeeds instead of being treated as an unreadable body.
                    entityContent = new byte[0];
                }

                long requestLifetime = SystemClock.elapsedRealtime() - requestStart;
                logResponse(requestLifetime, request, entityContent, statusLine);

                // Any non-2xx status, or a body that could not be read, is turned into an
                // IOException so it shares the error handling below.
                if (statusCode < HttpStatus.SC_OK || statusCode > 299 || entityContent == null) {
                    throw new IOException();
                }

                return new NetworkResponseEx(statusCode, entityContent, responseHeaders, false);
            } catch (SocketTimeoutException e) {
                // The timeout catches must come before IOException, their superclass, or timeouts
                // would be handled as response errors. attemptRetry either returns, which repeats
                // the loop, or throws to give up.
                attemptRetry("socket", request, new TimeoutError());
            } catch (ConnectTimeoutException e) {
                attemptRetry("connection", request, new TimeoutError());
            } catch (MalformedURLException e) {
                // MalformedURLException is also an IOException; it is rethrown unchecked and never
                // retried.
                throw new RuntimeException("Bad URL " + request.getUrlWithQueryString(), e);
            } catch (IOException e) {
                int statusCode = 0;
                NetworkResponseEx networkResponse = null;
                if (httpResponse != null) {
                    statusCode = httpResponse.getStatusLine().getStatusCode();
                } else {
                	HttpLog.error(e);
                    // Having no response at all, as with a connection failure, is wrapped and
                    // never retried.
                    throw new WrappedNetworkError(e);
                }
                VolleyLog.e("Unexpected response code %d for %s", statusCode, request.getUrlWithQueryString());
                
                // entityContent is null only when the body could not be read.
                if (entityContent != null) {
                    // Example: a 404 with a readable body reaches the final else and throws
                    // ServerError carrying its status and body, while a 401 or 403 asks the retry
                    // policy first.
                    networkResponse = new NetworkResponseEx(statusCode, entityContent, responseHeaders, false);
                    if (statusCode == HttpStatus.SC_UNAUTHORIZED ||
                            statusCode == HttpStatus.SC_FORBIDDEN) {
                        attemptRetry("auth", request, new AuthFailureError(networkResponse));
                    } else if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                        attemptRetry("redirect", request, new RedirectLimitError(networkResponse));
                    } else {
                        throw new ServerError(networkResponse);
                    }
                } else {
                    // A 2xx whose body could not be read also lands here and fails with no
                    // response attached.
                    throw new BaseNetworkError(networkResponse);
                }
            } catch (Exception | Error e) {
            	// Any other exception or Error raised inside the try becomes a generic network
            	// error with no response.
            	HttpLog.error(e);
                throw new BaseNetworkError();
			}
        }
    }
    
    private void logResponse(long requestLifetime, DaylilyRequest request, byte[] responseContents, StatusLine statusLine) {
        // Example: with debug off, a 3500 ms request is logged and a 2000 ms one is not.
        if (DEBUG || requestLifetime > SLOW_REQUEST_THRESHOLD_MS) {
            VolleyLog.d("HTTP response for request=<%s> [lifetime=%d], [size=%s], " + "[rc=%d], [retryCount=%s]", request, requestLifetime, responseContents != null ? responseContents.length : "null", statusLine.getStatusCode(), request.getRetryPolicy().getCurrentRetryCount());
        }
    }

    private static void attemptRetry(String logPrefix, DaylilyRequest request, VolleyError exception) throws VolleyError {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        // Read before retry, so the marker shows the timeout of the attempt that just failed.
        int oldTimeout = request.getCurrentTimeoutMs();

        try {
            // Returning means another attempt is allowed; throwing means the policy gave up, and
            // the error propagates out of performRequest.
            retryPolicy.retry(exception);
        } catch (VolleyError e) {
            request.addMarker(String.format("%s-timeout-giveup [timeout=%s]", logPrefix, oldTimeout));
            throw e;
        }

        request.addMarker(String.format("%s-retry [timeout=%s]", logPrefix, oldTimeout));
    }

    private void addCacheHeaders(Map<String, String> headers, CacheEntry entry) {
        // If there's no cache entry, we're done.
        if (entry == null) {
            return;
        }

        if (entry.etag != null) {
            headers.put("If-None-Match", entry.etag);
        }

        // Zero or negative means there is no known modification time, so the header is skipped;
        // otherwise the time is sent in HTTP date format.
        if (entry.lastModified > 0) {
            headers.put("If-Modified-Since", DateUtils.formatDate(new Date(entry.lastModified)));
        }
    }


    protected void logError(String what, String url, long start) {
        long now = SystemClock.elapsedRealtime();
        VolleyLog.v("HTTP ERROR(%s) %d ms to fetch %s", what, (now - start), url);
    }

    /**
     * Returns null if the output stream cannot be created, for example from the content length
     * cast to int, or if reading fails.
     */
    private byte[] entityToBytes(HttpEntity entity) throws IOException, ServerError {      
    	PooledByteArrayOutputStream bytes;
        byte[] buffer = null;
        // If the stream cannot be created, null is returned at once, before the finally block that
        // closes the stream is entered.
        try {
            bytes = new PooledByteArrayOutputStream(byteArrayPool, (int) entity.getContentLength());
        } catch (Exception | Error e) {
            return null;
        }
    	try {
			InputStream in = entity.getContent();
	        if (in == null) {
	            // A missing stream is caught by the handler below and turns into a null result.
	            throw new ServerError();
	        }
	        // Reads in 1024-byte chunks using a buffer borrowed from the pool and handed back in
	        // finally.
	        buffer = byteArrayPool.getBuf(1024);
	        int count;
	        while ((count = in.read(buffer)) != -1) {
	            bytes.write(buffer, 0, count);
	        }
 
	        return bytes.toByteArray();
    	} catch (Exception | Error e) {
			LogUtils.e(e);
			return null;
		}finally {
            try {
                // Runs on success and on failure, so the entity's content is released either way;
                // a failure here is only logged.
                entity.consumeContent();
            } catch (IOException e) {
                VolleyLog.v("Error occured when calling consumingContent");
            }
            byteArrayPool.returnBuf(buffer);
            bytes.close();
        }
    }
    
    private static Map<String, String> convertHeaders(Header[] headers) {
        Map<String, String> result = new HashMap<String, String>();
        // When a header name appears more than once, only its last value is kept, because each put
        // overwrites the previous one.
        for (int i = 0; i < headers.length; i++) {
            result.put(headers[i].getName(), headers[i].getValue());
        }
        return result;
    }
}
