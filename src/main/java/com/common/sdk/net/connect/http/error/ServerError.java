package com.common.sdk.net.connect.http.error;

import com.common.sdk.net.connect.http.NetworkResponseEx;

/**
 * The server answered with an error status, or gave no body to read.
 */
@SuppressWarnings("serial")
public class ServerError extends VolleyError {
	public ServerError() {
	}

	public ServerError(NetworkResponseEx response) {
		super(response);
	}
}
