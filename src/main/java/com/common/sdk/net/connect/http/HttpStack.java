package com.common.sdk.net.connect.http;

import com.common.sdk.net.connect.http.error.AuthFailureError;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Performs one HTTP request and returns the response, whatever its status.
 */
public interface HttpStack {
    HttpResponse performRequest(DaylilyRequest request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError, Exception;
}
