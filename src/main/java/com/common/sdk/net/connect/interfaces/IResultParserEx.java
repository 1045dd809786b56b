package com.common.sdk.net.connect.interfaces;

import com.common.sdk.net.connect.http.NetworkResponseEx;

/**
 * Turns a response and its decoded body into the data the listener gets. A null result or an
 * exception counts as a parse failure.
 */
public interface IResultParserEx {

	public Object parse(NetworkResponseEx response, String data) throws Exception;
}
