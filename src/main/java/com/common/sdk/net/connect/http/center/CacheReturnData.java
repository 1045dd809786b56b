package com.common.sdk.net.connect.http.center;

/**
 * What a cache listener found. Original data is a NetworkResponseEx that the queue still parses;
 * other data is handed to the listener as it is.
 */
public class CacheReturnData extends NetResult {

	private boolean originalData = true;

	public boolean isOriginalData() {
		return originalData;
	}

	public void setOriginalData(boolean originalData) {
		this.originalData = originalData;
	}
}
