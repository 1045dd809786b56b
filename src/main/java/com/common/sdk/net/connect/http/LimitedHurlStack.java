/*
 * Applies the same 5 MiB declared-length cap as the Apache-client variant on top of HurlStack.
 */
package com.common.sdk.net.connect.http;

import com.common.sdk.net.connect.http.error.AuthFailureError;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class LimitedHurlStack extends HurlStack {
	@Override
	public HttpResponse performRequest(DaylilyRequest request,
			Map<String, String> additionalHeaders) throws IOException,
			AuthFailureError, Exception {
		HttpResponse response = super.performRequest(request, additionalHeaders);
		
		HttpEntity entity = response.getEntity();
		long length = -1;
		if (entity != null) {
			length = entity.getContentLength();
		}
		// 5 MB limit
		if(length >= 5242880L) {
			// The refused body is released, so its connection is not held.
			entity.consumeContent();
			// Only the declared Content-Length is checked; a response without one passes.
			throw new IOException("resource is too large, can not exceed 5M");
		}
		return response;
	}
    
}
