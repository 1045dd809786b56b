// Stand-in for the outside toolbox library's LogUtils, which is not published: only the members
// this project calls, written to android.util.Log.
package com.android.sohu.sdk.common.toolbox;

import android.util.Log;

public class LogUtils {

	private static final String TAG = "LogUtils";

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static void e(Throwable tr) {
		Log.e(TAG, String.valueOf(tr), tr);
	}
}
