/*
 * Turns a DaylilyRequest into an Apache HttpClient request and executes it on the client passed to
 * the constructor. performRequest builds the method-specific request with createHttpRequest, which
 * for POST and PUT adds a Content-Type header and the form body from getBody, then applies
 * headers, runs the onPrepareRequest hook, sets timeouts and returns the raw response. HttpPatch
 * is a request type that reports PATCH as its method name.
 */
package com.common.sdk.net.connect.http;

import com.common.sdk.net.connect.http.error.AuthFailureError;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 基于HttpClient的HttpStack实现,作用:直接处理http request,并返回响应
 */
public class HttpClientStack implements HttpStack {
    /**
     * Set once in the constructor and used for every call; subclasses can reach it.
     */
    protected final HttpClient httpClient;

    private final static String CONTENT_TYPE_HEADER = "Content-Type";

    public HttpClientStack(HttpClient client) {
        httpClient = client;
    }

    /**
     * setHeader replaces an existing header of the same name rather than adding a second one; a
     * null map is skipped.
     */
    private static void applyHeaders(HttpUriRequest request, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (String key : headers.keySet()) {
            request.setHeader(key, headers.get(key));
        }
    }

    private static List<NameValuePair> toNameValuePairs(Map<String, String> params) {
        List<NameValuePair> result = new ArrayList<NameValuePair>(params.size());
        for (String key : params.keySet()) {
            result.add(new BasicNameValuePair(key, params.get(key)));
        }
        return result;
    }

    /**
     * 1.创建httpUriRequest对象
     * 2.添加头部信息
     * 3.设置超时时间
     * 4.执行请求
     *
     * @param request
     * @param additionalHeaders
     * @return
     * @throws IOException
     * @throws AuthFailureError
     */
    @Override
    public HttpResponse performRequest(DaylilyRequest request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError, Exception {
        HttpUriRequest httpRequest = createHttpRequest(request, additionalHeaders);
        // Request headers are applied after the additional ones, so on a shared name the request's
        // value wins, and either map can replace the Content-Type set in createHttpRequest.
        applyHeaders(httpRequest, additionalHeaders);
        applyHeaders(httpRequest, request.getHeaderParams());
        // Runs after all headers are set and before timeouts, so an override sees the complete
        // request.
        onPrepareRequest(httpRequest);
        HttpParams httpParams = httpRequest.getParams();

        int readTimeoutMs = request.getReadTimeoutMs();
        // The connect timeout is fixed at 7000 ms whatever the retry policy says; only the socket
        // read timeout comes from getReadTimeoutMs.
        HttpConnectionParams.setConnectionTimeout(httpParams, 7 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, readTimeoutMs);

        return httpClient.execute(httpRequest);
    }


    /**
     * 创建httpRequest对象
     *
     * @param request
     * @param additionalHeaders
     * @return
     * @throws AuthFailureError
     */
    static HttpUriRequest createHttpRequest(DaylilyRequest request, Map<String, String> additionalHeaders) throws AuthFailureError {
        // GET and DELETE get no body, so their data has to travel as query fields; any code
        // outside Method throws IllegalStateException.
        switch (request.getMethod()) {
            case DaylilyRequest.Method.DELETE:
                return new HttpDelete(request.getUrlWithQueryString());
            case DaylilyRequest.Method.GET:
                return new HttpGet(request.getUrlWithQueryString());
            case DaylilyRequest.Method.POST: {
                HttpPost postRequest = new HttpPost(request.getUrlWithQueryString());
                // The Content-Type header is added even when getBody returns null and no entity
                // follows.
                postRequest.addHeader(CONTENT_TYPE_HEADER, request.getBodyContentType());
                setEntityBody(postRequest, request);
                return postRequest;
            }
            case DaylilyRequest.Method.PUT: {
                HttpPut putRequest = new HttpPut(request.getUrlWithQueryString());
                putRequest.addHeader(CONTENT_TYPE_HEADER, request.getBodyContentType());
                setEntityBody(putRequest, request);
                return putRequest;
            }
            default:
                throw new IllegalStateException("Unknown request method.");
        }
    }

    private static void setEntityBody(HttpEntityEnclosingRequestBase httpRequest,
                                      DaylilyRequest request)
            throws AuthFailureError {
        // The body is the byte array from getBody wrapped in a ByteArrayEntity; with no form
        // fields no entity is set.
        byte[] body = request.getBody();
        if (body != null) {
            ByteArrayEntity entity = new ByteArrayEntity(body);
            httpRequest.setEntity(entity);
        }
    }


    /**
     * Called before the request is executed using the underlying HttpStack.
     *
     * 请求执行之前，预先做一点设置，或者扩展。子类可以覆写此方法。
     *
     * @param httpRequest the request being prepared.
     */
    protected void onPrepareRequest(HttpUriRequest httpRequest) throws IOException {

    }

    public static final class HttpPatch extends HttpEntityEnclosingRequestBase {

        public final static String METHOD = "PATCH";

        public HttpPatch() {
            super();
        }

        public HttpPatch(final URI uri) {
            super();
            setURI(uri);
        }

        /**
         * @throws IllegalArgumentException if the uri is invalid.
         */
        public HttpPatch(final String uri) {
            // URI.create throws IllegalArgumentException for a malformed string.
            super();
            setURI(URI.create(uri));
        }

        @Override
        public String getMethod() {
            return METHOD;
        }

    }
}
