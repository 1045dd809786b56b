/*
 * Runs data requests on at most two dispatcher threads, trying a caller-supplied cache before the
 * network and delivering outcomes to listeners through post. enqueue wraps each request in a
 * PendingRequest, offers it to a capacity-30 queue and starts a dispatcher in the first free
 * busy-flag slot; a dispatcher polls until the queue is empty, then frees its slot. Per request it
 * checks cancellation, tries the cache, fetches, decodes the body, copies status fields into a
 * DataSession, parses, saves and notifies. activeRequests holds each slot's current request so
 * isPending can match by URL. requestSync repeats the cache-then-network order on the calling
 * thread, unparsed.
 */
package com.common.sdk.net.connect.http;

import android.content.Context;
import android.os.Build;

import com.android.sohu.sdk.common.toolbox.StringUtils;
import com.common.sdk.net.connect.http.center.CacheReturnData;
import com.common.sdk.net.connect.http.center.ErrorType;
import com.common.sdk.net.connect.http.center.tools.HttpLog;
import com.common.sdk.net.connect.http.error.BaseNetworkError;
import com.common.sdk.net.connect.http.error.ResponseError;
import com.common.sdk.net.connect.http.error.ServerError;
import com.common.sdk.net.connect.http.error.VolleyError;
import com.common.sdk.net.connect.http.model.DataSession;
import com.common.sdk.net.connect.http.util.BoundedLifoQueue;
import com.common.sdk.net.connect.interfaces.IDataCacheListener;
import com.common.sdk.net.connect.interfaces.IDataResponseListener;
import com.common.sdk.net.connect.interfaces.IResultParserEx;

import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现对业务数据的获取
 */
public class CacheRequestQueue extends BaseRequestDispatcher {
	
    /** Number of network request dispatcher threads to start. */
    protected static final int MAX_THREADS = 2;

    /** The cache queue capacity. */
    protected static final int QUEUE_CAPACITY = 30;

    /** The requests that waiting for execution. */
    protected Queue<PendingRequest> pendingRequests;
    
    /** The requests currently handled by each dispatcher. */
    private PendingRequest[] activeRequests = new PendingRequest[MAX_THREADS];

    /** The network dispatchers. */
    private CacheDispatcher[] dispatchers = new CacheDispatcher[MAX_THREADS];
    
    // 网络请求执行器
    protected Network network;
    
    private static final String CACHE_TAG = "data_cache";
    
    /**
     * Leaves network null, so a subclass using this constructor has to assign it before any
     * request falls through to the network.
     */
    protected CacheRequestQueue() {
    	initQueue();
    }
    
    /**
     * Picks HurlStack from API level 9 up and HttpClientStack over a factory-built client below
     * it, then wraps the stack in BasicNetwork.
     */
    public CacheRequestQueue(Context context) {
    	super(context);
    	HttpStack httpStack;
        if (Build.VERSION.SDK_INT >= 9) {//2.3
        	httpStack = new HurlStack();
        } else {
        	httpStack = new HttpClientStack(HttpClientFactory.createHttpClient(context));
        }
        // This one network instance serves both dispatchers and every requestSync caller.
        network = new BasicNetwork(httpStack);
    	initQueue();
    }
    
    /**
     * Initialize the request queue.
     */
    protected void initQueue() {
        // Called from both constructors, so an override runs before a subclass's own field
        // initialisers have run.
        pendingRequests = new BoundedLifoQueue<PendingRequest>(QUEUE_CAPACITY);
    }
    
    /**
     * Add a new request to queue. The request will be executed later by a
     * {@link CacheDispatcher}.
     * @param request
     *      the request to be added to queue.
     * @param listener
     *      the data callback.
     * @param parser
     *      the result parser.
     * @param cacheListener
     *      the cache listener, may be null.
     */
    void enqueue(DaylilyRequest request, IDataResponseListener listener,
    		IResultParserEx parser, IDataCacheListener cacheListener) {

        PendingRequest pendingRequest = new PendingRequest(request, listener, parser, cacheListener);
        // The queue takes every request; a full queue drops its oldest request without notice, and
        // no listener callback is ever posted for that one.
        if (!pendingRequests.offer(pendingRequest)) {
            // A refused offer starts no dispatcher and posts no callback, so the caller hears
            // nothing about this request.
            return;
        }
        
        // Claims the first slot whose busy flag flips from false to true and starts one dispatcher
        // there; when both flags are held no thread starts and the running dispatchers take the
        // request as they poll. Example: three quick enqueues start slots 0 and 1, and the third
        // waits in the queue.
        for (int i = 0; i < MAX_THREADS; i++) {
            if (busyFlags[i].compareAndSet(false, true)) {
                dispatchers[i] = createDispatcher(i);
                // Thread priority 3, below Thread.NORM_PRIORITY of 5.
                dispatchers[i].setPriority(3);
                dispatchers[i].start();
                break;
            }
        }
    }
    
    /**
     * Hook for subclasses to supply their own dispatcher; the index ties it to its busy flag and
     * its activeRequests slot. Called on every slot start, so each start gets a fresh thread.
     */
    protected CacheDispatcher createDispatcher(int dispatcherIndex) {
        return new LocalCacheDispatcher(dispatcherIndex);
    }

    /**
     * Add a new request to queue. The request will be executed later by a
     * {@link CacheDispatcher}.
     * @param request
     *      the request to be added to queue.
     * @param callback
     *      the data callback.
     * @param resultParser
     *      the result parser.
     */
    void enqueue(DaylilyRequest request, IDataResponseListener callback, IResultParserEx resultParser) {
    	// With a null cache listener the dispatcher skips both the cache lookup and the cache
    	// save.
    	enqueue(request, callback, resultParser, null);
    }
    
    /**
     * Blocking fetch on the caller's thread: returns a usable cached raw response, otherwise the
     * network response, undecoded and unparsed. Returns null on cancellation or on any exception,
     * so null alone does not tell the caller which happened.
     */
    public NetworkResponseEx requestSync(DaylilyRequest request, IDataCacheListener cacheListener) {
    	NetworkResponseEx response = null;
		try {
			HttpLog.debug(request, "startSyncRequest : ");
			String url = request.getUrlWithQueryString();
			HttpLog.debug(request, "sync Request starts!!!--->" + url);
			
			if (isRequestCanceled(request)) return null;
			
			HttpLog.debug("sync get from cache begin");
			
			if (cacheListener != null) {
				CacheReturnData cacheData = cacheListener.loadLocalDataAsync(request);
				// Only an original, raw NetworkResponseEx counts as a hit; parsed cache entries
				// are passed over because this path returns raw responses.
				if (cacheData != null && cacheData.isSuccess() && cacheData.getData() != null &&
						cacheData.isOriginalData() && cacheData.getData() instanceof NetworkResponseEx) {
					return (NetworkResponseEx)cacheData.getData();
				}
			}
			
			HttpLog.debug("sync get from cache fail");
			
			// Second check, so a request cancelled during the cache read never reaches the
			// network.
			if (isRequestCanceled(request)) return null;
			
			HttpLog.debug("sync get from net");
			
			response = network.performRequest(request);
			
		} catch (Exception e) {
			// A failure on a cancelled request returns null without logging.
			if (isRequestCanceled(request)) return null;
            HttpLog.debug("Request Failed!!!, could not open response entity!!!");
			HttpLog.error(e);
			return null;
		}
		return response;
    }
    
    /**
     * Decodes requestSync's response as UTF-8 text, returning null if the request was cancelled
     * meanwhile.
     */
    public String requestSyncAsString(DaylilyRequest request, IDataCacheListener cacheListener) {
    	NetworkResponseEx response = this.requestSync(request, cacheListener);
    	try {
    		String content = null;
    		
    		if (isRequestCanceled(request)) return null;
    		
    		HttpLog.debug("sync get from net success");
    		
    		content = decodeData(response);
    		
    		// 缓存原始数据
    		if (cacheListener != null) {
    			// The response is handed to saveDataAsync whether it came from the cache or from
    			// the network.
    			cacheListener.saveDataAsync(request, response);
    		}
    		
    		return content;
    	} catch (VolleyError volleyError) {
    		if (isRequestCanceled(request)) return null;
    		
            HttpLog.debug("Request Failed!!!, could not open response entity!!!");
			HttpLog.error(volleyError);
			return null;
    	}
    }

	@Override
	protected String getTag() {
		return CACHE_TAG;
	}

	/**
	 * Posts the outcome as a task; cancellation is rechecked when the task runs, so a request
	 * cancelled after its work finished gets onCancelled instead of onSuccess.
	 */
	protected final void notifySuccess(final PendingRequest pendingRequest, 
			final Object result, final boolean isCache, final DataSession session) {
		post(new Runnable() {
			@Override
			public void run() {
				DaylilyRequest srcRequest = pendingRequest.getRequest();
				IDataResponseListener lis = pendingRequest.getListener();
				if (lis != null) {
					if (srcRequest != null && srcRequest.isCanceled()) {
						lis.onCancelled(session);
					} else {
						lis.onSuccess(result, isCache, session);
					}
				}
				// finish runs even without a listener, so every posted outcome closes the request
				// under this queue's tag.
				srcRequest.finish(getTag());
			}
		});
	}
	
	/**
	 * Same delivery rule as notifySuccess, with onFailure carrying the error type.
	 */
	protected void notifyFailure(final PendingRequest pendingRequest, 
			final ErrorType errorType, final DataSession session) {
		post(new Runnable() {
			@Override
			public void run() {
				DaylilyRequest srcRequest = pendingRequest.getRequest();
				IDataResponseListener lis = pendingRequest.getListener();
				if (lis != null) {
					if (srcRequest != null && srcRequest.isCanceled()) {
						lis.onCancelled(session);
					} else {
						lis.onFailure(errorType, session);
					}
				}
				srcRequest.finish(getTag());
			}
		});
	}
	
	/**
	 * Takes the request from the session, so callers must set the session's request first, as the
	 * dispatcher does before checkCancelled.
	 */
	protected void notifyCancelled(final IDataResponseListener lis, final DataSession session) {
		post(new Runnable() {
			@Override
			public void run() {
				if (lis != null) {
					lis.onCancelled(session);
				}
				session.getRequest().finish(getTag());
			}
		});
	}
	
	protected Object parseResponse(DaylilyRequest request, 
			IResultParserEx resultParser, NetworkResponseEx response)
					throws ResponseError {
		// Any exception from the parser, runtime ones included, becomes ResponseError; a null
		// result is returned as is and callers treat it as a parse failure.
		Object parsedData = null;
		try {
			parsedData = resultParser.parse(response, response.getJsonData());
		} catch (Exception e) {
			HttpLog.debug(request, "exception occured when parsing data");
			HttpLog.error(e);
			throw new ResponseError();
		}
		return parsedData;
	}
	
	protected String decodeBody(DaylilyRequest request, NetworkResponseEx netResponse) {
		// Never throws and never returns null: a missing response or body gives an empty string,
		// and a decode failure is logged and also gives an empty string.
		if (netResponse == null) return "";
		String decodeData = "";
		try {
			if (netResponse.data != null) decodeData = new String(netResponse.data, "UTF-8");
		} catch (Exception e) {
			HttpLog.error(e);
		}
		
		HttpLog.debug(request, "net response string is : " + decodeData);
		return decodeData;
	}
	
	/**
	 * Unlike decodeBody, any failure here, including a null response or body, is raised as
	 * ResponseError.
	 */
	private String decodeData(NetworkResponseEx netResponse) throws ResponseError {
		String decodeData = null;
		try {
			decodeData = new String(netResponse.data, "UTF-8");
		} catch (Exception e) {
			throw new ResponseError();
		}
		return decodeData;
	}
    
	/**
	 * If Request {@code request} has been canceled, then {@link IDataResponseListener#onCancelled(DataSession)} 
	 * will be called and this method will return true.
	 * @param request
	 * @param responseListener
	 * 			If {@code request} canceled, the {@code responseListener.onCancelled} method will be called.
	 * @param session
	 * 			the session passed to the listener.
	 * @return
	 * 			whether the request has been canceled.
	 */
    private boolean checkCancelled(DaylilyRequest request, IDataResponseListener responseListener, 
    		DataSession session) {
		if (request.isCanceled()) {
			HttpLog.debug(request, "request " + request + " canceled");
			notifyCancelled(responseListener, session);
			return true;
		}
		return false;
	}
    
    /**
     * Return whether any request of {@code pendingRequest} is in-flight.
     * @param pendingRequest
     *     the request for check.
     * @return
     *     If something with the same url as {@code pendingRequest} is in-flight, then return true;
     *     Else, return false;
     */
    protected boolean isInFlight(PendingRequest pendingRequest) {
        // Matching goes through PendingRequest.equals, which compares URLs, so a different request
        // object with the same URL counts as in flight; empty slots are skipped.
        if (pendingRequest == null) return false;
        for (int i=0; i<activeRequests.length; i++) {
            PendingRequest activeRequest = activeRequests[i];
            if (activeRequest != null && activeRequest.equals(pendingRequest)) {
            	return true;
            }
        }
        return false;
    }
    
	private void applyResponse(DaylilyRequest request, NetworkResponseEx response, DataSession session) {
		if (response == null) {
			return;
		}
		
		// The decoded body must be stored before readStatus, which reads it back through
		// getJsonData; the parser later reads the same string.
		response.setJsonData(decodeBody(request, response));
		
		readStatus(session, response);
	}
	
	/**
	 * Copies the optional status, statusText and errorCode fields of a JSON object body into the
	 * session; a blank or non-JSON body leaves them unset. Example: a body with status 200 and
	 * errorCode 5 sets code 200 and error code 5, which the dispatcher then reports as a service
	 * failure.
	 */
	private void readStatus(DataSession session, NetworkResponseEx response) {
		if (response == null) {
			return;
		}
		session.setResponse(response);
		String content = response.getJsonData();
		if (StringUtils.isNotBlank(content)) {
			try {
				JSONObject obj = new JSONObject(content);
				if (obj.has("status")) {
					// The fields are read in order inside one try, so a status that is not a
					// number throws and stops statusText and errorCode from being read.
					session.setCode(obj.getInt("status"));
				}

				if (obj.has("statusText")) {
					session.setMsg(obj.getString("statusText"));
				}
				
				if (obj.has("errorCode")) {
					session.setErrorCode(obj.getInt("errorCode"));
				}
			} catch (JSONException e) {
				HttpLog.e(e);
			}
		}
	}
	
    /**
     * Builds a probe holding only the request and matches it by URL against both queued and
     * running requests.
     */
    public boolean isPending(ImageRequest request) {
        PendingRequest pendingRequest = new PendingRequest(request, null, null, null);
        return pendingRequests.contains(pendingRequest) || isInFlight(pendingRequest);
    }

    /**
     * Executes every request.
     */
    public abstract class CacheDispatcher extends Thread {
    	
    	// Dispatcher 任务具体处理
    	protected abstract boolean tryLoadFromCache(PendingRequest pendingRequest);
    	
    	protected abstract void saveToCache(PendingRequest pendingRequest, NetworkResponseEx response);
    	
    	protected int index = 0;
    	
    	public CacheDispatcher(int busyFlagIndex) {
    		index = busyFlagIndex;
    	}
        @Override
        public void run() {
        	PendingRequest pendingRequest = null;

			while (true) {
				// A fresh session each pass, so status fields from one request never carry into
				// the next callback.
				DataSession responseSession = new DataSession();

				DaylilyRequest request = null;
				try {
					pendingRequest = pendingRequests.poll();
					// Written before the null check so an empty poll clears this slot and
					// isInFlight stops reporting the last request.
					activeRequests[index] = pendingRequest;
					if (pendingRequest == null) break;

					request = pendingRequest.getRequest();
					// Entries with no request, listener or parser are dropped without any callback
					// or finish.
					if (request == null) continue;

					HttpLog.debug(request, "async Request starts!!!--->" + request.getUrlWithQueryString());

					IDataResponseListener lis = pendingRequest.getListener();
					if (lis == null) continue;

					IResultParserEx parser = pendingRequest.getParser();
					if (parser == null) continue;

					responseSession.setRequest(request);

					// Cancellation is checked before the cache lookup and again before the network
					// call; checkCancelled also posts onCancelled.
					if (checkCancelled(request, lis, responseSession)) continue;

					HttpLog.debug(request, "get data from cache");

					IDataCacheListener cacheListener = pendingRequest.getCacheListener();

					// True means a cached success was already posted; false falls through to the
					// network.
					if (cacheListener != null && tryLoadFromCache(pendingRequest)) {
						continue;
					}

					if (checkCancelled(request, lis, responseSession)) continue;

					HttpLog.debug(request,
							"cache did not hit, get data from net");
					NetworkResponseEx response = network.performRequest(request);
					HttpLog.debug(request, "get " + response
							+ "from net , begin to parse it");
					applyResponse(request, response, responseSession);
					// A positive errorCode in the body fails the request even when the transfer
					// succeeded, before any parsing.
					if (responseSession.getErrorCode() > 0) {
						notifyFailure(pendingRequest, ErrorType.ERROR_SERVICE_EXCEPTION, responseSession);
						continue;
					}
					Object parsedData = parseResponse(request, parser, response);

					// A parser may return null; that is reported as a parse error rather than a
					// success.
					if (parsedData == null) {
						HttpLog.debug("parsed Data is null");
						notifyFailure(pendingRequest, ErrorType.ERROR_DATA_PARSE, responseSession);
						continue;
					}

					HttpLog.debug(request, "get " + parsedData + " after parse, save to cache");
					// 解析完成的数据，暂时放到原始数据中
					response.setParsedData(parsedData);

					// The response now carries both the decoded body and the parsed object, so the
					// cache receives both.
					if (cacheListener != null) {
						saveToCache(pendingRequest, response);
					}

					HttpLog.debug(request, "refresh ui success");

					// False marks the result as fresh from the network, against the true passed by
					// cache hits.
					notifySuccess(pendingRequest, parsedData, false,
							responseSession);

				} catch (ResponseError e) {
					HttpLog.error(e);
					notifyFailure(pendingRequest, ErrorType.ERROR_DATA_PARSE, responseSession);
				} catch (ServerError | BaseNetworkError e) {
					// Error responses may still carry a body, so its status fields are copied into
					// the session for the failure callback; a null response is skipped by
					// applyResponse.
					responseSession.setResponse(e.networkResponse);
					applyResponse(request, e.networkResponse, responseSession);
					HttpLog.error(e);
					notifyFailure(pendingRequest, ErrorType.ERROR_DEFAULT_NET_FAILED, responseSession);
				} catch (Exception e) {
					HttpLog.error(e);
					// Any other exception, including one thrown by the cache listener, is reported
					// as a network failure and the loop moves on.
					notifyFailure(pendingRequest, ErrorType.ERROR_DEFAULT_NET_FAILED, responseSession);
					continue;
				}
			}
            
        	// This is only reached through the break on an empty queue. Every other path stays in
        	// the loop. Releasing the flag lets a later enqueue start a new dispatcher. A request
        	// enqueued after the last poll, while every flag was held, started none, so this
        	// dispatcher takes its flag back and serves it.
        	releaseBusyFlag(index);
        	if (!pendingRequests.isEmpty() && busyFlags[index].compareAndSet(false, true)) {
        		// run is called directly, so each restart nests one more frame on this same thread
        		// rather than starting a new thread.
        		run();
        	}
        }
    }

    public class LocalCacheDispatcher extends CacheDispatcher {

    	public LocalCacheDispatcher(int busyFlagIndex) {
    		super(busyFlagIndex);
    	}
    	
		@Override
		protected boolean tryLoadFromCache(PendingRequest pendingRequest) {
			DaylilyRequest request = pendingRequest.getRequest();
			CacheReturnData data = pendingRequest.getCacheListener().loadLocalDataAsync(request);
			IResultParserEx parser = pendingRequest.getParser();
			
			if (data != null && data.isSuccess() && data.getData() != null) {
				DataSession responseSession = new DataSession();
				responseSession.setRequest(request);
				// Original data is a stored raw response that is decoded and parsed as a network
				// one would be; other data is an already-parsed object.
				if(data.isOriginalData()) {
					HttpLog.debug(request, "original data");
					if (data.getData() instanceof NetworkResponseEx) {
						NetworkResponseEx response = (NetworkResponseEx)data.getData();
						Object parsedData = null;
						if(response == null) {
							HttpLog.debug(request, "read data from cache fail, get from net");
							return false;
						}
						response.setJsonData(decodeBody(request, response));
						readStatus(responseSession, response);
						
						try {
							parsedData = parseResponse(request, parser, response);
						} catch (ResponseError e) {
							// A parser failure on cached data is not reported; the network gets a
							// chance instead.
							return false;
						}
						
						if (parsedData != null) {
							notifySuccess(pendingRequest, parsedData, true, responseSession);
						} else {
							HttpLog.debug(request, " data from cache parse error, getting from net");
							return false;
						}
					} else {
						return false;
					}
				} else {
					HttpLog.debug(request, "parsed data, invoke onRecvSuccess");
					// Delivered without the parser, so the cached object must already be the type
					// the listener expects.
					notifySuccess(pendingRequest, data.getData(), true, responseSession);
				}
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void saveToCache(PendingRequest pendingRequest,
				NetworkResponseEx response) {
			DaylilyRequest request = pendingRequest.getRequest();
			// The dispatcher calls this only when the cache listener is non-null.
			pendingRequest.getCacheListener().saveDataAsync(request, response);
		}
    }
}
