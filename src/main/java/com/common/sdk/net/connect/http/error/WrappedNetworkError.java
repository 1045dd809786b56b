package com.common.sdk.net.connect.http.error;

/**
 * Indicates that there was a network error when performing a Volley request.
 */
@SuppressWarnings("serial")
public class WrappedNetworkError extends BaseNetworkError {
  public WrappedNetworkError() {}
  
  /**
   * Wraps the underlying exception so that it stays available as the cause.
   */
  public WrappedNetworkError(Throwable cause) {
    super(cause);
  }
}
