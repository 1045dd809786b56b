/*
 * Carries out one DaylilyRequest as an HttpURLConnection exchange and wraps the outcome as an
 * Apache HttpResponse, so callers read status, headers and body the same way as with
 * HttpClientStack. Headers are merged first. The connection then takes the request's timeouts and
 * method, a body is written for POST and PUT, and the reply's status, stream and headers are
 * copied over. Error statuses come back as responses; only a missing status code raises an
 * IOException.
 */
package com.common.sdk.net.connect.http;

import com.common.sdk.net.connect.http.error.AuthFailureError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * HttpStack over HttpURLConnection. Redirects are not followed here: BasicNetwork handles them.
 */
public class HurlStack implements HttpStack {

    /**
     * Indexed directly by request.getMethod(), so the method value is used as a position, and any
     * value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};

    @Override
    public HttpResponse performRequest(DaylilyRequest request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError, Exception {
        Map<String, String> headers = new HashMap<String, String>();
        if (additionalHeaders != null) {
            headers.putAll(additionalHeaders);
        }
        // As in HttpClientStack, the request's own headers win over additionalHeaders.
        if (request.getHeaderParams() != null) {
            headers.putAll(request.getHeaderParams());
        }
        // The start and end position handed over by AbstractDownloader become one Range header.
        String startPos = headers.remove("startPos");
        String endPos = headers.remove("endPos");
        if (startPos != null) {
            headers.put("Range", "bytes=" + startPos + "-" + endPos);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrlWithQueryString()).openConnection();
        // A 3xx status and its Location header therefore come back to the caller as an ordinary
        // response.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(request.getCurrentTimeoutMs());
        connection.setReadTimeout(request.getReadTimeoutMs());
        // Bypasses the platform's response cache, so every call reaches the server.
        connection.setUseCaches(false);
        connection.setRequestMethod(METHODS[request.getMethod()]);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        // Only POST and PUT can send a body, and only when getBody is non-null; Content-Type is
        // added only in that case.
        if (request.getMethod() == DaylilyRequest.Method.POST || request.getMethod() == DaylilyRequest.Method.PUT) {
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Type", request.getBodyContentType());
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
        }

        int statusCode = connection.getResponseCode();
        // getResponseCode returns -1 when the reply can't be read as HTTP.
        if (statusCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
                new ProtocolVersion("HTTP", 1, 1), statusCode, connection.getResponseMessage()));
        // For 4xx and 5xx, getInputStream would throw, so the error stream is read instead. That
        // stream can be null when there is no body, and the empty stream below keeps the entity's
        // content non-null.
        InputStream content = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(content != null ? content : new ByteArrayInputStream(new byte[0]));
        // getContentLengthLong gives -1 when the server sends no length.
        entity.setContentLength(connection.getContentLengthLong());
        entity.setContentType(connection.getContentType());
        entity.setContentEncoding(connection.getContentEncoding());
        response.setEntity(entity);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection files the status line under a null key; skipping it copies only
            // real headers, with every value of a repeated header kept.
            if (header.getKey() != null) {
                for (String value : header.getValue()) {
                    response.addHeader(header.getKey(), value);
                }
            }
        }
        return response;
    }
}
