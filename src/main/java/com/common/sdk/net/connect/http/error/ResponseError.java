/*
 * VolleyError for a failed response; its constructors forward nothing, a NetworkResponseEx, or a
 * cause to VolleyError.
 */
package com.common.sdk.net.connect.http.error;

import com.common.sdk.net.connect.http.NetworkResponseEx;

public class ResponseError extends VolleyError {
	
	public ResponseError() {
	    super();
	}
	
	public ResponseError(final NetworkResponseEx response) {
	    super(response);
	}
	
	public ResponseError(Throwable cause) {
	    super(cause);
	}
}
