package com.common.sdk.net.connect.interfaces;

import com.common.sdk.net.connect.http.DaylilyRequest;
import com.common.sdk.net.connect.http.NetworkResponseEx;
import com.common.sdk.net.connect.http.center.CacheReturnData;

/**
 * Reads a request's data from a local cache before the network is asked, and stores what the
 * network returned.
 */
public interface IDataCacheListener {

	public CacheReturnData loadLocalDataAsync(DaylilyRequest request);

	public void saveDataAsync(DaylilyRequest request, NetworkResponseEx response);
}
