/*
 * VolleyError carrying the response that ended a redirect chain; getMessage ignores any stored
 * message and always returns a fixed text about too many redirects.
 */
package com.common.sdk.net.connect.http.error;

import com.common.sdk.net.connect.http.NetworkResponseEx;

/**
 * when redirect num is too high
 *
 */
public class RedirectLimitError extends VolleyError {
	
	private static final long serialVersionUID = 7660396829701684279L;
	
	public RedirectLimitError(final NetworkResponseEx response) {
      super(response);
  }
	
	@Override
	public String getMessage() {
		return "may be too many redirect times";
	}
}
