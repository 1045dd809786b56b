package com.common.sdk.net.connect.interfaces.impl;

import com.common.sdk.net.connect.http.NetworkResponseEx;
import com.common.sdk.net.connect.interfaces.IResultParserEx;

/**
 * Used when a request comes without a parser: the decoded body is the result.
 */
public class DoNothingParser implements IResultParserEx {

	@Override
	public Object parse(NetworkResponseEx response, String data) throws Exception {
		return data;
	}
}
