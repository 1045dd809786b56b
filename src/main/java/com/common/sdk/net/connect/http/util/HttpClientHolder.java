/*
 * Lazily creates one shared CacheRequestQueue from a stored context; call setContext before the
 * first getClient, because the client is built only once.
 */
package com.common.sdk.net.connect.http.util;

import android.content.Context;

import com.common.sdk.net.connect.http.CacheRequestQueue;

public class HttpClientHolder {

	private static Context context;

	private static CacheRequestQueue client;

	public static void setContext(Context context) {
		HttpClientHolder.context = context;
	}

	public synchronized static CacheRequestQueue getClient() {
		if (client == null) {
			client = new CacheRequestQueue(context);
		}
		return client;
	}

}
