/*
 * Turns one request into a response; any failure surfaces as VolleyError.
 */
package com.common.sdk.net.connect.http;

import com.common.sdk.net.connect.http.error.VolleyError;

public interface Network {
	NetworkResponseEx performRequest(DaylilyRequest request) throws VolleyError;
}
