/*
 * Plain holder for one request's outcome: a success flag, the payload as an untyped Object, and an
 * ErrorType, each read and written only through its own accessor pair.
 */
package com.common.sdk.net.connect.http.center;

/**
 * 
 * 网络结果
 */
public class NetResult {
	
	/**
	 * the result request is success
	 */
	private boolean success;
	/**
	 * net data
	 */
	private Object data;
	
	private ErrorType errorType;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(ErrorType errorType) {
		this.errorType = errorType;
	}

}
