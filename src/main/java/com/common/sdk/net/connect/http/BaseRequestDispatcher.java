/*
 * Shared base for request dispatchers: it holds a Context, posts work to the main thread through
 * one static handler, checks and logs request cancellation, and keeps two busy flags that
 * subclasses release by index.
 */
package com.common.sdk.net.connect.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.common.sdk.net.connect.http.center.tools.HttpLog;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseRequestDispatcher {   
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    protected Context context;
    /**
     * There are exactly two flags, so releaseBusyFlag accepts only offset 0 or 1; any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    protected AtomicBoolean[] busyFlags = {new AtomicBoolean(false), new AtomicBoolean(false)};
    
    public final void post(Runnable r) {
    	mainHandler.post(r);
    }
    
    public Context getContext() {
        return context;
    }
    
    protected BaseRequestDispatcher(){
    }

    public BaseRequestDispatcher(Context context) {
        this.context = context;
    }

    protected abstract String getTag();
    
    protected boolean isRequestCanceled(DaylilyRequest request) {
    	if (request.isCanceled()) {
    		HttpLog.debug(request, "request " + request + " canceled");
    		return true;
    	}
    	
    	return false;
    }

    protected void releaseBusyFlag(int offset) {
    	busyFlags[offset].set(false);
    }
}
