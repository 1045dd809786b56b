package com.common.sdk.net.connect.http.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

/**
 * Request logging under the tag "Volley". DEBUG, and with it the per-request marker log, is on
 * only when that tag is loggable at VERBOSE.
 */
public class VolleyLog {
    public static final String TAG = "Volley";

    public static final boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE);

    public static void v(String format, Object... args) {
        if (DEBUG) {
            Log.v(TAG, String.format(Locale.US, format, args));
        }
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, String.format(Locale.US, format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, String.format(Locale.US, format, args));
    }

    /**
     * The events of one request, each with its thread and the time since the first event; finish
     * writes them out under a header with the total time.
     */
    public static class MarkerLog {
        public static final boolean ENABLED = DEBUG;

        private final StringBuilder markers = new StringBuilder();
        private long firstTime = 0;
        private long lastTime = 0;

        public synchronized void add(String name, long threadId) {
            lastTime = SystemClock.elapsedRealtime();
            if (firstTime == 0) {
                firstTime = lastTime;
            }
            markers.append(String.format(Locale.US, "%n(+%-4d) [%2d] %s", lastTime - firstTime, threadId, name));
        }

        public synchronized void finish(String header) {
            Log.d(TAG, String.format(Locale.US, "(%-4d ms) %s", lastTime - firstTime, header) + markers);
        }
    }
}
