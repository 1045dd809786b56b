package com.common.sdk.net.connect.http.error;

/**
 * The connection or the read timed out.
 */
@SuppressWarnings("serial")
public class TimeoutError extends VolleyError {
}
