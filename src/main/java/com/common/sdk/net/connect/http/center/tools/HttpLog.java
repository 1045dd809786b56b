/*
 * Thin logging wrapper over LogUtils that uses TAG as the tag prefix; the request overload appends
 * the request's string form to the tag, and e, unlike error, does not pass the throwable itself.
 */
package com.common.sdk.net.connect.http.center.tools;

import com.android.sohu.sdk.common.toolbox.LogUtils;
import com.common.sdk.net.connect.http.DaylilyRequest;

public class HttpLog {
	private static final String TAG = "HTTP : ";
	
	public static void debug(String msg) {
		LogUtils.d(TAG, "" + msg);
	}
	
	public static void debug(DaylilyRequest request, String msg) {
		LogUtils.d(TAG + request, "" + msg);
	}
	
	public static void error(Throwable e) {
		LogUtils.e(TAG, e.toString(), e);
	}
	
	public static void e(Throwable e) {
		LogUtils.e(TAG, e.toString());
	}
}
