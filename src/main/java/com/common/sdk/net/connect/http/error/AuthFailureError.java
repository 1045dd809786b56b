/*
 * An error for refused authorization; the constructor that takes a response keeps the server's
 * reply in networkResponse.
 */
package com.common.sdk.net.connect.http.error;

import com.common.sdk.net.connect.http.NetworkResponseEx;

/**
 * The server answered 401 or 403.
 */
@SuppressWarnings("serial")
public class AuthFailureError extends VolleyError {
	public AuthFailureError() {
	}

	public AuthFailureError(NetworkResponseEx response) {
		super(response);
	}
}
