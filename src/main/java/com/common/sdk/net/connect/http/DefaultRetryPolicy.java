/*
 * Holds the timeout and retry counter of one request; the network layer reads them before each
 * attempt and calls retry after a failure, which either throws or lets it try again. An instance
 * changes with every retry call, so two requests that share one also share the count and the grown
 * timeout.
 */
package com.common.sdk.net.connect.http;

import android.os.SystemClock;

import com.common.sdk.net.connect.http.error.VolleyError;

/**
 * Retries a request up to maxNumRetries times. Each retry multiplies the timeout by the backoff
 * multiplier and waits retryDelay ms first.
 */
public class DefaultRetryPolicy implements RetryPolicy {
    public static final int DEFAULT_TIMEOUT_MS = 1000 * 10;

    public static final int DEFAULT_RETRY_DELAY = 0;

    public static final int DEFAULT_MAX_RETRIES = 1;

    public static final float DEFAULT_BACKOFF_MULTIPLIER = 1f;

    private int currentTimeoutMs;

    private int currentRetryCount = 0;

    private final int retryDelay;

    private final int maxNumRetries;

    private final float backoffMultiplier;

    public DefaultRetryPolicy() {
        this(DEFAULT_TIMEOUT_MS, DEFAULT_RETRY_DELAY, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULTIPLIER);
    }

    public DefaultRetryPolicy(int timeoutMs, int retryDelay, int maxNumRetries, float backoffMultiplier) {
        this.currentTimeoutMs = timeoutMs;
        this.retryDelay = retryDelay;
        this.maxNumRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    /**
     * The read timeout is the current timeout too.
     */
    @Override
    public int getReadTimeout() {
        return currentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        // The count goes up before the check. With maxNumRetries 1, the first call passes with a
        // count of 1 and the second throws the error it was given with a count of 2. With 0, every
        // call throws.
        currentRetryCount++;
        if (currentRetryCount > maxNumRetries) {
            throw error;
        }
        // The timeout grows geometrically: 10000 ms with a multiplier of 1.5 becomes 15000, then
        // 22500. The default 1f keeps it fixed, and the cast drops any fraction.
        currentTimeoutMs = (int) (currentTimeoutMs * backoffMultiplier);
        if (retryDelay > 0) {
            // Sleeps on the calling thread, so the thread running the request blocks for the whole
            // delay.
            SystemClock.sleep(retryDelay);
        }
    }
}
