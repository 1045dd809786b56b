package com.common.sdk.net.download.util;

import com.android.sohu.sdk.common.toolbox.LogUtils;

/**
 * Log lines of the download package, under one tag.
 */
public class DownloadLog {
    private static final String TAG = "Download";

    public static void debug(String msg) {
        LogUtils.d(TAG, msg);
    }

    public static void error(String msg) {
        LogUtils.e(TAG, msg);
    }

    public static void error(Throwable e) {
        LogUtils.e(TAG, String.valueOf(e), e);
    }
}
