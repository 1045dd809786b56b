package com.common.sdk.net.connect.http.error;

/**
 * an easy way to handle error
 */
public class SimpleVolleyError extends VolleyError {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Carries no response, cause or message. Only its type tells the handler that something
	 * failed.
	 */
	public SimpleVolleyError() {
  }
}
