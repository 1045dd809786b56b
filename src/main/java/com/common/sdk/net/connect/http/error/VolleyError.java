package com.common.sdk.net.connect.http.error;

import com.common.sdk.net.connect.http.NetworkResponseEx;

/**
 * Base of every request error. It may carry the response that caused it.
 */
@SuppressWarnings("serial")
public class VolleyError extends Exception {
	public final NetworkResponseEx networkResponse;

	public VolleyError() {
		networkResponse = null;
	}

	public VolleyError(NetworkResponseEx response) {
		networkResponse = response;
	}

	public VolleyError(Throwable cause) {
		super(cause);
		networkResponse = null;
	}
}
