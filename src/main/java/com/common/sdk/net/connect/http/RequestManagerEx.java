/*
 * Front end for data requests. It checks that the URL has a host, keeps the request in a list
 * while it runs, and hands it to the shared HTTP client, either asynchronously with a wrapping
 * listener or synchronously. The list lets cancelAllDataRequest mark every outstanding request as
 * canceled, and completion, failure or cancellation removes the request again. initiate prepares
 * the cache directory, the client context and the image manager, so it runs before requests are
 * made.
 */
package com.common.sdk.net.connect.http;

import android.content.Context;

import com.android.sohu.sdk.common.toolbox.LogUtils;
import com.android.sohu.sdk.common.toolbox.StringUtils;
import com.common.sdk.net.connect.http.center.ErrorType;
import com.common.sdk.net.connect.http.center.tools.CacheUtils;
import com.common.sdk.net.connect.http.center.tools.HttpLog;
import com.common.sdk.net.connect.http.model.DataSession;
import com.common.sdk.net.connect.http.util.HttpClientHolder;
import com.common.sdk.net.connect.interfaces.IDataCacheListener;
import com.common.sdk.net.connect.interfaces.IDataResponseListener;
import com.common.sdk.net.connect.interfaces.IResultParserEx;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class RequestManagerEx {
	
	/**
	 * Requests submitted and not yet finished; cancelAllDataRequest walks this list.
	 */
	protected List<DaylilyRequest> dataRequests = new ArrayList<DaylilyRequest>(10);
	List<DaylilyRequest> imageRequests = new ArrayList<DaylilyRequest>(30);
	
	public static void initiate(Context context) {
		CacheUtils.initiateDirectory(context);
		HttpClientHolder.setContext(context);
		// Called with its result discarded, so the client is obtained during initiation.
		HttpClientHolder.getClient();
		ImageRequestManager.initialize(context);
	}
	
	public void startDataRequestAsync(final DaylilyRequest request, final IDataResponseListener listener, final IResultParserEx resultParser){
		startDataRequestAsync(request, listener, resultParser, null);
	}

	public void startDataRequestAsync(final DaylilyRequest request, final IDataResponseListener listener,final IResultParserEx resultParser, final IDataCacheListener dataCacheListener){
		if (request == null) {
			return;
		}

		// An invalid URL fails at once, before anything is queued, with ERROR_CLIENT_PARAM_INVALID
		// and a session holding only the request.
		if (!isValidUrl(request.getUrl())) {
			HttpLog.debug(request, "request " + request + " failed");
			if(listener != null){
				DataSession session = new DataSession();
				session.setRequest(request);
				listener.onFailure(ErrorType.ERROR_CLIENT_PARAM_INVALID, session);
			}
			return;
		}

		// Added before enqueue, so a cancel-all issued while the request runs can still reach it.
		dataRequests.add(request);

		// Each callback removes the request from the list before forwarding, and a null listener
		// is tolerated.
		HttpClientHolder.getClient().enqueue(request, new IDataResponseListener(){
			@Override
			public void onCancelled(DataSession dataSession) {
				RequestManagerEx.this.removeDataRequest(request);
				if(listener !=null){
					listener.onCancelled(dataSession);
				}
			}

			@Override
			public void onSuccess(Object data, boolean needToParse, DataSession dataSession) {
				RequestManagerEx.this.removeDataRequest(request);
				HttpLog.debug(request, "request " + request + " completed");
				if(listener !=null){
					listener.onSuccess(data,needToParse, dataSession);
				}
			}

			@Override
			public void onFailure(ErrorType error, DataSession dataSession) {
				RequestManagerEx.this.removeDataRequest(request);
				HttpLog.debug(request, "request " + request + " failed");
				if(listener !=null){
					listener.onFailure(error, dataSession);
				}
			}
		}, resultParser, dataCacheListener);
	}
	
	public String startDataRequestSync(DaylilyRequest request){
		return startDataRequestSync(request, null);
	}
	
	public String startDataRequestSync(DaylilyRequest request, IDataCacheListener cacheListener){
		if (request == null) {
			return null;
		}

		if (!isValidUrl(request.getUrl())) {
			return null;
		}

		dataRequests.add(request);

		// The request stays in the list during this call, so cancelAllDataRequest can mark it
		// canceled while it runs.
		String result = HttpClientHolder.getClient().requestSyncAsString(request, cacheListener);

		removeDataRequest(request);
		
		HttpLog.debug(request, "sync response is : " + result);
		
		return result;
	}
	
	/**
	 * Like startDataRequestSync but returns the whole NetworkResponseEx; it returns null for a
	 * null request or an invalid URL.
	 */
	public NetworkResponseEx startResDataReqeustSync(DaylilyRequest request, IDataCacheListener cacheListener){
		if (request == null) {
			return null;
		}
		
		if (!isValidUrl(request.getUrl())) {
			return null;
		}

		dataRequests.add(request);
		
		NetworkResponseEx responseEx = HttpClientHolder.getClient().requestSync(request, cacheListener);
		removeDataRequest(request);
		return responseEx;
	}
	
	/**
	 * Builds an image request with the desired width and height; it is not added to any tracked
	 * list.
	 */
	public static ImageRequest buildRequest(String url, int width, int height) {			
		ImageRequest request = new ImageRequest(url);
		request.setWidth(width);
		request.setHeight(height);
		
		return request;
	}
	
	
	public void cancelAllRequest() {
		this.cancelAllDataRequest();
		this.cancelAllImageRequest();
		
		HttpLog.debug("dataRequests.size is  : " + dataRequests.size());
		HttpLog.debug("imageRequests.size is  : " + imageRequests.size());
	}

	public void cancelAllImageRequest() {
		for (int i = 0; i < imageRequests.size(); i++) {
			DaylilyRequest request = imageRequests.get(i);
			if(request != null){
				request.setCanceled();
			}
		}

		imageRequests.clear();
	}
	
	public void cancelAllDataRequest() {
		for (int i = 0; i < dataRequests.size(); i++) {
			DaylilyRequest request = dataRequests.get(i);
			if(request != null){
				request.setCanceled();
			}
		}
		// Requests are only flagged as canceled here. Because the list is cleared afterwards,
		// their later callbacks find nothing to remove.
		dataRequests.clear();
	}
	
	public void cancelDataRequest(DaylilyRequest request){
		if(request != null){
			// The flag is set first and then the request is untracked; setCanceled is what later
			// isCanceled checks observe.
			request.setCanceled();
			removeDataRequest(request);
		}
	}

	public void deleteDataCache(DaylilyRequest request) {
		// Deletes the cached response file for this request if one exists; the list of running
		// requests is untouched.
		File cachedFile = CacheUtils.getCacheFile(request);

		if (cachedFile != null && cachedFile.exists()) {
			cachedFile.delete();
		}
	}
	

	protected void removeDataRequest(DaylilyRequest request) {
		if(request != null && this.dataRequests.contains(request)) {
			dataRequests.remove(request);
		}
	}

	private void removeImageRequest(DaylilyRequest request) {
		if(request != null && this.imageRequests.contains(request)) {
			this.imageRequests.remove(request);
		}
	}

	private boolean isValidUrl(String url) {
		if (StringUtils.isBlank(url)) {
			return false;
		}
		try {
			URI uri = new URI(url);
			if (!StringUtils.isBlank(uri.getHost())) {			
				return true;
			}
			
			return false;
		} catch (URISyntaxException e) {
			LogUtils.e(e);
			return false;
		}
	}
}
