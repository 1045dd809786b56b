/*
 * Single-method callback that receives a DaylilyRequest.
 */
package com.common.sdk.net.connect.interfaces;

import com.common.sdk.net.connect.http.DaylilyRequest;

public interface RequestCallback {
	public void onRequest(DaylilyRequest request);
}
