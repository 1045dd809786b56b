/*
 * Carries one HTTP result (status, raw bytes, headers and a 304 flag) plus a parsed object, a JSON
 * string and cache timing that callers fill in later through setters.
 */
package com.common.sdk.net.connect.http;

import org.apache.http.HttpStatus;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public class NetworkResponseEx implements Serializable{
	private static final long serialVersionUID = 1L;
	/** The HTTP status code. */
    public int statusCode;

    /** Raw data from this response. */
    public byte[] data;

    /** Response headers. */
    public Map<String, String> headers;

    /** True if the server returned a 304 (Not Modified). */
    public boolean notModified;
    
    /** data model's parsedata object**/
    public Object parsedData;
    
    public String jsonData;
    
    /** data model of cache**/
    protected int validInterval;
    /**
     * Compared against System.currentTimeMillis in isExpired, so it must hold epoch milliseconds.
     */
    protected long saveTime;

    public NetworkResponseEx(int statusCode, byte[] data, Map<String, String> headers,
            boolean notModified) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        this.notModified = notModified;
        
    }

    /**
     * Defaults to status 200 with an immutable empty header map.
     */
    public NetworkResponseEx(byte[] data) {
        this(HttpStatus.SC_OK, data, Collections.<String, String>emptyMap(), false);
    }

    public NetworkResponseEx(byte[] data, Map<String, String> headers) {
        this(HttpStatus.SC_OK, data, headers, false);
    }
    
    public boolean isExpired() {
    	// The difference is taken as an absolute value, so a save time in the future also counts
    	// toward expiry.
    	long delta = Math.abs(System.currentTimeMillis() - saveTime);

		// validInterval is in seconds. Example: 60 gives 60000 ms, so a response saved 90 s ago is
		// expired. An interval of 0 is always expired, and the long multiply avoids int overflow.
		return delta >= validInterval * 1000L;
    }
    
    public void setValidInterval(int validInterval) {
    	this.validInterval = validInterval;
    }
    
    public void setSaveTime(long saveTime) {
    	this.saveTime = saveTime;
    }
    
    public long getSaveTime() {
    	return this.saveTime;
    }
    
    public int getValidInterval() {
    	return this.validInterval;
    }
    
    public void setParsedData(Object parsedData) {
    	this.parsedData = parsedData;
    }
    
    public Object getParsedData() {
    	return this.parsedData;
    }

	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
    
}
