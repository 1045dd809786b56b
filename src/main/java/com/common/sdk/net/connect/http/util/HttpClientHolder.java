package com.common.sdk.net.connect.http.util;

import android.content.Context;

public class HttpClientHolder {

	private static Context context;

	private static com.common.sdk.net.connect.http.CacheRequestQueue client;



	public static void setContext(Context context) {
		HttpClientHolder.context = context;
	}

	public synchronized static com.common.sdk.net.connect.http.CacheRequestQueue getClient() {

		if (client == null) {

			client = new com.common.sdk.net.connect.http.CacheRequestQueue(context);


		}
		return client;
	}

}
