/*
 * Supplies download retry settings to DefaultRetryPolicy: a 25000 ms timeout, no retry delay, up
 * to 2 retries and a backoff multiplier of 1, unless the caller passes its own values.
 */
package com.common.sdk.net.download.transfer;

import com.common.sdk.net.connect.http.DefaultRetryPolicy;

/**
 * 描述:下载重试策略
 */
public class DownloadRetryPolicy extends DefaultRetryPolicy {
    /**
     * 1000 * 25 = 25000 ms.
     */
    public static final int DEFAULT_TIMEOUT_MS = 1000 * 25;

    public static final int DEFAULT_RETRY_DELAY = 0;

    public static final int DEFAULT_MAX_RETRIES = 2;

    public static final float DEFAULT_BACKOFF_MULTIPLIER = 1f;

    public DownloadRetryPolicy() {
        this(DEFAULT_TIMEOUT_MS, DEFAULT_RETRY_DELAY, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULTIPLIER);
    }

    public DownloadRetryPolicy(int timeoutMs, int retryDelay, int maxNumRetries,
                               float backoffMultiplier) {
        super(timeoutMs, retryDelay, maxNumRetries, backoffMultiplier);
    }

}
