/*
 * Runs requests through the Apache client stack but refuses any response whose declared length is
 * 5 MiB (5242880 bytes) or more by throwing IOException.
 */
package com.common.sdk.net.connect.http;

import com.common.sdk.net.connect.http.error.AuthFailureError;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

public class LimitedHttpClientStack extends HttpClientStack {
	public LimitedHttpClientStack(HttpClient httpClient) {
		super(httpClient);
	}
	
	@Override
	public HttpResponse performRequest(DaylilyRequest request,
			Map<String, String> additionalHeaders) throws IOException,
			AuthFailureError, Exception {
		HttpResponse response = super.performRequest(request, additionalHeaders);
		
		HttpEntity entity = response.getEntity();
		// A missing entity or an unknown length of -1 stays below the limit, so unsized bodies
		// pass unchecked.
		long length = -1;
		if (entity != null) {
			length = entity.getContentLength();
		}
		// 5 MB limit
		if(length >= 5242880L) {
			// The refused body is released, so its connection is not held.
			entity.consumeContent();
			throw new IOException("resource is too large, can not exceed 5M");
		}
		return response;
	}
}
