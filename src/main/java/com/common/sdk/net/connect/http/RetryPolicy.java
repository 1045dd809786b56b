/*
 * Timeouts and retry count for a request; retry returns to allow another attempt or throws to give
 * up.
 */
package com.common.sdk.net.connect.http;

import com.common.sdk.net.connect.http.error.VolleyError;

public interface RetryPolicy {
    public int getCurrentTimeout();
    public int getReadTimeout();
    public int getCurrentRetryCount();
    public void retry(VolleyError error) throws VolleyError;
}
