/*
 * Wraps one DownloadInfo as a Daylily HTTP request and marks it as a file download. All state
 * queries and silent-pause toggles go straight to the wrapped info, so the request holds no
 * download state of its own. Requests are ordered by the info's request start time, so in a sorted
 * collection the earlier-created requests come first. The retry policy is built lazily on first
 * use.
 */
package com.common.sdk.net.download.request;

import com.common.sdk.net.connect.http.DaylilyRequest;
import com.common.sdk.net.connect.http.RetryPolicy;
import com.common.sdk.net.download.request.model.DownloadInfo;
import com.common.sdk.net.download.transfer.DownloadRetryPolicy;

import java.io.File;

public class DownloadRequest extends DaylilyRequest implements Comparable {

    private DownloadInfo downloadInfo;

    // 重试策略
    private RetryPolicy downloadRetryPolicy;
    
    public DownloadRequest(DownloadInfo info) {
    	// Uses the info's downloadPath as the URL. The info is dereferenced before the superclass
    	// constructor runs, so a null info fails right here.
    	this(info, info.getDownloadPath());
    }
    
    public DownloadRequest(DownloadInfo info, String url) {
    	this(info,url,0);
    }
    
    public DownloadRequest(DownloadInfo info, String url,int method) {
        super(url, method);
        this.downloadInfo = info;
    }
    
    public DownloadInfo getDownloadInfo() {
		return downloadInfo;
	}
    
    @Override
    public boolean isFileDownload() {
    	return true;
    }
    
    public int getDownloadType() {
    	return downloadInfo.getType();
    }
    
    /**
     * Delegates to DownloadInfo.isHasSDFile, which resolves and caches the file path on its first
     * call.
     */
    public boolean isHasSdFile(){
    	return downloadInfo.isHasSDFile();
    }
    
    @Override
    public RetryPolicy getRetryPolicy() {
    	// Built on the first call and then reused, so each request keeps a single
    	// DownloadRetryPolicy instance across calls.
    	if(downloadRetryPolicy==null){
    		downloadRetryPolicy = new DownloadRetryPolicy();
    	}
    	return downloadRetryPolicy;
    }
    
    public File getDownloadFile(){
    	return downloadInfo.getDownloadFilePath();
    }

	@Override
	public String toString() {
		// Gives the same form as Object.toString, so logging a request does not print the wrapped
		// info's fields.
		return getClass().getName() + '@' + Integer.toHexString(hashCode());
	}
	
	/**
	 * 此item是否已有下载的数据
	 */
	public boolean isDownloadingDbState() {
		return downloadInfo.isDownloadingDBState();
	}
	
	
	/**
	 * 是否等待下载
	 */
	public boolean isWaitDownload() {
		return downloadInfo.isWaitDownload();
	}
	public boolean isStartDownload() {
		return downloadInfo.isStartDownload();
	}
	
	public boolean isPauseDownload() {
		return downloadInfo.isPauseDownload();
	}
	
	public boolean isStopDownload() {
		return downloadInfo.isStopDownload();
	}
	
	public boolean isDeleteDownload() {
		return downloadInfo.isDeleteDownload();
	}
	
	public boolean isFinishDownload() {
		return downloadInfo.isFinishDownload();
	}
	
	public boolean isSilenceDownloadPause() {
		return downloadInfo.isSilenceDownloadPause();
	}
	
	public void pauseSilenceDownload() {
		downloadInfo.pauseSilenceDownload();
	}
	/**
	 * 解开静默下载暂停
	 */
	public void unPauseSilenceDownload() {
		downloadInfo.unPauseSilenceDownload();
	}
	
	
	
	// 按请求生成时间排序
    public int compareByStartTime(DownloadRequest other) {
    	// Subtracts millisecond timestamps and casts the result to int. For example, 1000 against
    	// 1500 gives -500, so the earlier request sorts first. A gap of more than about 24.8 days
    	// exceeds the int range and changes the sign.
    	return (int)(this.getDownloadInfo().getRequestStartTime() - other.getDownloadInfo().getRequestStartTime());
    }
	
	
	@Override
	public int compareTo(Object another) {
		
		// Casts without a type check, so comparing with anything other than a DownloadRequest
		// throws ClassCastException.
		return compareByStartTime((DownloadRequest)another);
	}

}
