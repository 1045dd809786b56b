/*
 * Holds everything needed to issue one HTTP call: a method code, a trimmed base URL, and three
 * lazily created maps of query, header and form-body fields, plus a retry policy, cache data, a
 * tag and a cancel flag. A stack such as HttpClientStack reads it back through
 * getUrlWithQueryString, getHeaderParams, getBodyContentType and getBody, and reads the timeouts
 * through the retry policy. Query fields are URL-encoded onto the base URL unless a redirect URL
 * is set, which then replaces the whole URL and so also the cache key. addMarker and finish give
 * debug tracing: finish calls the listener, then either dumps the marker log or reports requests
 * that took 3000 ms or more.
 */
package com.common.sdk.net.connect.http;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.sohu.sdk.common.toolbox.StringUtils;
import com.common.sdk.net.connect.cache.ResourceCache;
import com.common.sdk.net.connect.http.center.tools.HttpLog;
import com.common.sdk.net.connect.http.error.AuthFailureError;
import com.common.sdk.net.connect.http.util.VolleyLog;
import com.common.sdk.net.connect.interfaces.RequestCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class DaylilyRequest {

    /**
     * 请求方法
     */
    public interface Method {
        int GET = 0x00;
        int POST = 0x01;
        int PUT = 0x02;
        int DELETE = 0x03;
    }

    public static final String ENCODING = "UTF-8";

    /**
     * Null until the first addHeaderParam and set back to null by clearHeaderParams, so null means
     * no headers.
     */
    private ConcurrentHashMap<String, String> headerParams;

    /**
     * 用来创建request body
     */
    private transient HttpEntity entity;

    /**
     * Form-body fields, returned by getParams and read by both buildEntity and getBody; null until
     * the first add.
     */
    protected ConcurrentHashMap<String, String> entityParams;

    private ConcurrentHashMap<String, String> queryParams;

    private String baseUrl;

    /**
     * When not blank, getUrlWithQueryString returns this instead of the built URL.
     */
    private String redirectUrl;

    //设置请求超时策略
    private RetryPolicy retryPolicy;

    private String cachePath;

    /**
     * 用来标识request
     */
    private Object tag;

    private int method;

    /**
     * One-way flag: setCanceled only ever sets it to true.
     */
    private boolean canceled = false;

    private ResourceCache.CacheEntry cacheEntry = null;

    private RequestCallback requestListener;


    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }


    /**
     * Returns false for plain requests; the method is not final, so a subclass can override it.
     */
    public boolean isFileDownload() {
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled() {
        this.canceled = true;
    }

    public int getMethod() {
        return method;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * A null URL becomes an empty string and any other is trimmed, so baseUrl is never null when
     * getUrlWithQueryString concatenates onto it.
     */
    public DaylilyRequest(String baseUrl, int method) {
        if (baseUrl != null) {
            this.baseUrl = baseUrl.trim();
        } else {
            this.baseUrl = "";
        }
        this.method = method;
    }


    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }



    /**
     * Returns the live map, or null when no header was added or after clearHeaderParams.
     */
    public ConcurrentHashMap<String, String> getHeaderParams() {
        return headerParams;
    }

    //params
    public void addQueryParam(String key, long value) {
        addQueryParam(key, String.valueOf(value));
    }

    public void addQueryParam(String key, float value) {
        addQueryParam(key, String.valueOf(value));
    }

    public void addQueryParam(String key, double value) {
        addQueryParam(key, String.valueOf(value));
    }

    public void addQueryParam(String key, int value) {
        addQueryParam(key, String.valueOf(value));
    }

    public void addQueryParam(String key, boolean value) {
        addQueryParam(key, String.valueOf(value));
    }

    /**
     * Null or empty values are stored as an empty string because ConcurrentHashMap rejects null
     * values, so addQueryParam("a", null) later encodes as "a="; a repeated key replaces the
     * earlier value, and a null key throws NullPointerException.
     */
    public void addQueryParam(String key, String value) {
        if (queryParams == null) {
            queryParams = new ConcurrentHashMap<String, String>();
        }
        queryParams.put(key, TextUtils.isEmpty(value) ? "" : value);
    }

    /**
     * Resets the map to null, not just empty, so getUrlWithQueryString again returns baseUrl with
     * no '?' appended.
     */
    public void clearQueryParams() {
        if (queryParams == null) {
            return;
        }
        queryParams.clear();
        queryParams = null;
    }

    //header
    public void addHeaderParam(String key, long value) {
        addHeaderParam(key, String.valueOf(value));
    }

    public void addHeaderParam(String key, float value) {
        addHeaderParam(key, String.valueOf(value));
    }

    public void addHeaderParam(String key, double value) {
        addHeaderParam(key, String.valueOf(value));
    }

    public void addHeaderParam(String key, int value) {
        addHeaderParam(key, String.valueOf(value));
    }

    public void addHeaderParam(String key, boolean value) {
        addHeaderParam(key, String.valueOf(value));
    }

    /**
     * Same null-to-empty rule as addQueryParam; header values are sent as given, with no encoding.
     */
    public void addHeaderParam(String key, String value) {
        if (headerParams == null) {
            headerParams = new ConcurrentHashMap<String, String>();
        }
        headerParams.put(key, TextUtils.isEmpty(value) ? "" : value);
    }

    public void clearHeaderParams() {
        if (headerParams == null) {
            return;
        }
        headerParams.clear();
        headerParams = null;
    }

    /**
     * Returns this for chaining; the listener is invoked from finish.
     */
    public DaylilyRequest setRequestListener(RequestCallback l) {
        this.requestListener = l;
        return this;
    }

    /**
     * Numeric and boolean overloads convert with String.valueOf, so 1.5f is stored as "1.5".
     */
    public void addEntityStringParam(String key, String value) {
        if (entityParams == null) {
            entityParams = new ConcurrentHashMap<String, String>();
        }

        entityParams.put(key, TextUtils.isEmpty(value) ? "" : value);
    }


    public void addEntityStringParam(String key, long value) {
        addEntityStringParam(key, String.valueOf(value));
    }

    public void addEntityStringParam(String key, float value) {
        addEntityStringParam(key, String.valueOf(value));
    }

    public void addEntityStringParam(String key, double value) {
        addEntityStringParam(key, String.valueOf(value));
    }

    public void addEntityStringParam(String key, int value) {
        addEntityStringParam(key, String.valueOf(value));
    }

    public void addEntityStringParam(String key, boolean value) {
        addEntityStringParam(key, String.valueOf(value));
    }

    protected String describeUrl() {
        return "<url>:" + baseUrl;
    }

    /**
     * Callers must have checked that queryParams is not null; pair order follows the map's
     * iteration order, not insertion order.
     */
    private List<BasicNameValuePair> getQueryNameValuePairs() {
        List<BasicNameValuePair> result = new LinkedList<BasicNameValuePair>();
        Set<Map.Entry<String, String>> entrySet = queryParams.entrySet();

        for (Map.Entry<String, String> entry : entrySet) {
            result.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    public String getUrlWithQueryString() {

        // A non-blank redirect URL wins outright, so query fields are not appended to it.
        if (StringUtils.isNotBlank(redirectUrl)) {
            return redirectUrl;
        }

        String url = baseUrl;
        if (queryParams != null) {
            String paramString = URLEncodedUtils.format(getQueryNameValuePairs(), ENCODING);

            if (url.indexOf("?") == -1) {
                url += "?" + paramString;
            } else {
                if (url.endsWith("&")) {
                    url += paramString;
                } else {
                    url += "&" + paramString;
                }
            }
        }
        return url;
    }

    /**
     * Returns null rather than an empty array when there are no headers.
     */
    protected BasicHeader[] buildHeaders() {
        if (headerParams == null || headerParams.isEmpty()) {
            return null;
        } else {
            int headerCount = headerParams.size();
            BasicHeader[] headers = new BasicHeader[headerCount];
            Set<Map.Entry<String, String>> entrySet = headerParams.entrySet();
            int i = 0;
            for (Map.Entry<String, String> entry : entrySet) {
                headers[i] = new BasicHeader(entry.getKey(), entry.getValue());
                i++;
            }
            return headers;
        }
    }


    /**
     * An entity given to setEntity takes precedence over entityParams; otherwise the fields become
     * a UTF-8 form-urlencoded entity. Returns null when neither exists, or, after logging, when
     * the encoding is rejected.
     */
    protected HttpEntity buildEntity() {
        if ((entityParams == null || entityParams.isEmpty()) && entity == null) {
            return null;
        }
        if (entity == null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            Set<Map.Entry<String, String>> entrySet = entityParams.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            HttpEntity result = null;
            try {
                result = new UrlEncodedFormEntity(params, ENCODING);
            } catch (UnsupportedEncodingException e) {
                HttpLog.error(e);
            }
            return result;
        } else {
            return entity;
        }
    }

    //Timeout

    /**
     * The current connect timeout in milliseconds.
     */
    public final int getCurrentTimeoutMs() {
        // Both timeout getters go through getRetryPolicy, so they create the default policy if
        // none was set.
        return getRetryPolicy().getCurrentTimeout();
    }

    /**
     * The current read timeout in milliseconds.
     */
    public final int getReadTimeoutMs() {
        return getRetryPolicy().getReadTimeout();
    }

    /**
     * Returns the retry policy that should be used  for this request.
     */
    public RetryPolicy getRetryPolicy() {
        // Lazily creates a DefaultRetryPolicy on first use, so setRetryPolicy(null) leads back to
        // a fresh default.
        if (retryPolicy == null) {
            retryPolicy = new DefaultRetryPolicy();
        }
        return retryPolicy;
    }

    public DaylilyRequest setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /**
     * Returns the content type of the POST or PUT body.
     */
    public String getBodyContentType() {
        // The charset comes from getParamsEncoding, so a subclass that overrides the encoding
        // changes the header and the body together.
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    /**
     * Returns the raw POST or PUT body to be sent.
     *
     * @throws AuthFailureError In the event of auth failure
     */
    public byte[] getBody() throws AuthFailureError {
        // Reads getParams, not the entity given to setEntity; returns null for null or empty
        // fields, and HttpClientStack then attaches no body.
        Map<String, String> params = getParams();
        if (params != null && params.size() > 0) {
            return encodeParams(params, getParamsEncoding());
        }
        return null;
    }

    public Map<String, String> getParams() {
        return entityParams;
    }

    /**
     * Returns which encoding should be used when converting POST or PUT parameters returned by
     * {@link #getParams()} into a raw POST or PUT body.
     * <p/>
     * <p>This controls both encodings:
     * <ol>
     * <li>The string encoding used when converting parameter names and values into bytes prior
     * to URL encoding them.</li>
     * <li>The string encoding used when converting the URL encoded parameters into a raw
     * byte array.</li>
     * </ol>
     */
    protected String getParamsEncoding() {
        return ENCODING;
    }

    /**
     * Converts <code>params</code> into an application/x-www-form-urlencoded encoded string.
     */
    private byte[] encodeParams(Map<String, String> params, String paramsEncoding) {
        // Each key and value is encoded with URLEncoder and every pair is followed by '&', so
        // {a=1, b=x y} yields "a=1&b=x+y&" in map order; an unsupported encoding is rethrown as an
        // unchecked RuntimeException.
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    // A cheap variant of request tracing used to dump slow requests.
    private long requestStartTimeMs = 0;

    /**
     * Used only when marker logging is off: a finish 3500 ms after the first marker is logged, one
     * at 2999 ms is not.
     */
    private final static long SLOW_REQUEST_THRESHOLD_MS = 3000;

    /**
     * Exists only when marker logging is enabled; each use below is guarded by the same flag.
     */
    private final VolleyLog.MarkerLog requestLog = VolleyLog.MarkerLog.ENABLED ? new VolleyLog.MarkerLog() : null;

    /**
     * Adds an event to this request's event log; for debugging.
     */
    public void addMarker(String tag) {
        // With marker logging off, only the first call records a start time, on the
        // elapsedRealtime clock that finish subtracts from.
        if (VolleyLog.MarkerLog.ENABLED) {
            requestLog.add(tag, Thread.currentThread().getId());
        } else if (requestStartTimeMs == 0) {
            requestStartTimeMs = SystemClock.elapsedRealtime();
        }
    }

    public DaylilyRequest setCacheEntry(ResourceCache.CacheEntry cacheEntry) {
        this.cacheEntry = cacheEntry;
        return this;
    }

    public ResourceCache.CacheEntry getCacheEntry() {
        return cacheEntry;
    }

    /**
     * Notifies the request listener that this request has finished (successfully or with error).
     * <p/>
     * <p>Also dumps all events from this request's event log; for debugging.
     */
    void finish(final String tag) {
        // The listener runs first, on the calling thread, before any logging.
        if (requestListener != null) {
            requestListener.onRequest(this);
        }
        if (VolleyLog.MarkerLog.ENABLED) {
            final long threadId = Thread.currentThread().getId();
            // Off the main thread the last marker and the dump are posted to the main looper and
            // the method returns at once; the thread id is captured beforehand so the marker still
            // names the finishing thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        requestLog.add(tag, threadId);
                        requestLog.finish(DaylilyRequest.this.toString());
                    }
                });
                return;
            }

            requestLog.add(tag, threadId);
            requestLog.finish(toString());
        } else {

            // Time since the first addMarker call, on the same elapsedRealtime clock.
            long requestTime = SystemClock.elapsedRealtime() - requestStartTimeMs;
            if (requestTime >= SLOW_REQUEST_THRESHOLD_MS) {
                VolleyLog.d("%d ms: %s", requestTime, toString());
            }
        }
    }


    /**
     * Keyed on the full URL with query or redirect, so requests that differ only in headers or
     * body share a key; ImageRequest overrides this.
     */
    public String getCacheKey() {
        return getUrlWithQueryString();
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    /**
     * Returns the trimmed base URL without query fields or redirect, unlike getUrlWithQueryString.
     */
    public String getUrl() {
        return baseUrl;
    }
}
