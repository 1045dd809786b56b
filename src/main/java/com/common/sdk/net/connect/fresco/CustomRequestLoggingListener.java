/*
 * Extends Fresco's request logging listener so that a producer failure, besides the base logging,
 * is also written to the Android error log with its stack trace.
 */
package com.common.sdk.net.connect.fresco;

import android.util.Log;

import com.facebook.imagepipeline.listener.RequestLoggingListener;

import java.util.Map;

public class CustomRequestLoggingListener extends RequestLoggingListener {

    private static final String TAG = "RequestLoggingListener";

    public CustomRequestLoggingListener(){
        super();
    }

    @Override
    public synchronized void onProducerFinishWithFailure(String requestId, String producerName, Throwable throwable, Map<String, String> extraMap) {
        super.onProducerFinishWithFailure(requestId, producerName, throwable, extraMap);
        Log.e(TAG, throwable.toString(), throwable);
    }

}
