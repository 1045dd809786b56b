/*
 * Holds one request with its result listener, parser and optional cache listener as the unit the
 * queue stores and dispatchers poll. Equality compares request URLs, which the queue's contains
 * check and the in-flight check rely on.
 */
package com.common.sdk.net.connect.http;

import com.android.sohu.sdk.common.toolbox.StringUtils;
import com.common.sdk.net.connect.interfaces.IDataCacheListener;
import com.common.sdk.net.connect.interfaces.IDataResponseListener;
import com.common.sdk.net.connect.interfaces.IResultParserEx;
import com.common.sdk.net.connect.interfaces.impl.DoNothingParser;

/**
 * The pending request.
 */
public class PendingRequest {
	private DaylilyRequest request;
	
	private IResultParserEx parser;
	
	private IDataResponseListener listener;
	
	private IDataCacheListener cacheListener;

	public PendingRequest(DaylilyRequest request, IDataResponseListener listener, IResultParserEx parser, IDataCacheListener cacheListener) {
		this.request = request;
		this.parser = parser;
		this.listener = listener;
		this.cacheListener = cacheListener;
	}

	public DaylilyRequest getRequest() {
		return request;
	}

	public void setRequest(DaylilyRequest request) {
		this.request = request;
	}

	public IResultParserEx getParser() {
		// A missing parser is replaced once with a DoNothingParser and kept, so this getter never
		// returns null.
		if(parser == null) {
			parser = new DoNothingParser();
		}
		return parser;
	}

	public void setParser(IResultParserEx parser) {
		this.parser = parser;
	}

	public IDataResponseListener getListener() {
		return listener;
	}

	public void setListener(IDataResponseListener listener) {
		this.listener = listener;
	}

	public IDataCacheListener getCacheListener() {
		return cacheListener;
	}

	public void setCacheListener(IDataCacheListener cacheListener) {
		this.cacheListener = cacheListener;
	}
	
	/**
	 * Two pending requests are equal when both requests have the same, non-empty url.
	 */
	@Override
	public boolean equals(Object rhs) {
		if(rhs == null) return false;
		PendingRequest pendReq = (PendingRequest)rhs;
		boolean rs = false;
		if (request != null && pendReq.request != null) {
			String requestUrl = request.getUrlWithQueryString();
			String rhsReqUrl = pendReq.request.getUrlWithQueryString();
			// A missing request or empty URL on either side makes the pair unequal, so two
			// requests without URLs are never treated as duplicates; listeners and parsers play no
			// part.
			if(!StringUtils.isEmpty(requestUrl) && !StringUtils.isEmpty(rhsReqUrl) && 
					requestUrl.equals(rhsReqUrl)) {
				rs = true;
			}
		}
		return rs;
	}
}
