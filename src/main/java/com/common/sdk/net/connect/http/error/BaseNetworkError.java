/*
 * Network-level VolleyError whose three constructors pass nothing, a cause, or a NetworkResponseEx
 * straight to VolleyError.
 */
package com.common.sdk.net.connect.http.error;

import com.common.sdk.net.connect.http.NetworkResponseEx;

public class BaseNetworkError extends VolleyError {
	
	public BaseNetworkError() {
	    super();
	}
	
	public BaseNetworkError(Throwable cause) {
	    super(cause);
	}
	
	public BaseNetworkError(final NetworkResponseEx response) {
	    super(response);
	}
}
