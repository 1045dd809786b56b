package com.common.sdk.net.connect.http.model;

import com.common.sdk.net.connect.http.DaylilyRequest;
import com.common.sdk.net.connect.http.NetworkResponseEx;

/**
 * What a data request hands its listener besides the data: the request, the response, and the
 * status, statusText and errorCode fields read from the body.
 */
public class DataSession {
	private DaylilyRequest request;
	private NetworkResponseEx response;
	private int code;
	private String msg;
	private int errorCode;

	public DaylilyRequest getRequest() {
		return request;
	}

	public void setRequest(DaylilyRequest request) {
		this.request = request;
	}

	public NetworkResponseEx getResponse() {
		return response;
	}

	public void setResponse(NetworkResponseEx response) {
		this.response = response;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
