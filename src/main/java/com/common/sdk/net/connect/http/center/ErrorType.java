package com.common.sdk.net.connect.http.center;

/**
 * all possible error types
 */
public enum ErrorType {
    /**
     * default is success
     */
    SUCCESS,
    /**
     * no network connection
     */
    ERROR_NO_NET,
    /**
     * service exception
     */
    ERROR_SERVICE_EXCEPTION,
    /**
     * default net error
     */
    ERROR_DEFAULT_NET_FAILED,
    /**
     * redirect too many times
     */
    ERROR_REDIRECT_TOO_MANY_TIMES,
    /**
     * socket time out
     */
    ERROR_SOCKET_TIMEOUT,
    /**
     * client param is null or not right
     */
    ERROR_CLIENT_PARAM_INVALID,
    /**
     * data could not be parsed
     */
    ERROR_DATA_PARSE
}
