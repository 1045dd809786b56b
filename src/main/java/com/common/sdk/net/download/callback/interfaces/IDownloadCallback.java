/*
 * Receives notifications about download items, with one method per download stage. Start, pause,
 * stop and delete come as "will" and "did" pairs, each with item and list variants, alongside
 * progress, completion, failure and end-of-queue calls. DownloadEvent values match these methods
 * by name, for example DID_PAUSE_DOWNLOAD_ITEM and didPauseDownloadItem. Only onFailedDownload
 * carries an int code, and noNextDownload only carries a flag saying whether a list or a single
 * item ran out.
 */
package com.common.sdk.net.download.callback.interfaces;

import com.common.sdk.net.download.request.model.DownloadInfo;

import java.util.List;

/**
 * 下载回调接口
 */
public interface IDownloadCallback {
    
	/**
	 * Typed as List<DownloadInfo>, not a wildcard list, so a list declared with a DownloadInfo
	 * subclass type cannot be passed here directly, unlike the other list callbacks.
	 */
	void initializationSuccess(List<DownloadInfo> downloadList);
    /**
     * 添加了一个下载项
     * @param downloadItem  被添加了的下载项
     */
    void didAddDownloadItem(DownloadInfo downloadItem);
    
    /**
     * 添加了下载项列表
     * @param downloadList  
     */
    void didAddDownloadList(List<? extends DownloadInfo> downloadList);
    
    
	void waitStartDownloadItem(DownloadInfo result);
	
	void waitStartDownloadList(List<? extends DownloadInfo> downloadList);
	
	
	/**
	 * The "will" methods are named for the moment before a transition and the "did" methods for
	 * the moment after it, so an implementation can receive both for the same item.
	 */
	void willStartDownloadItem(DownloadInfo result);
	
	void didStartDownloadItem(DownloadInfo result);
	
	void didStartDownloadList(List<? extends DownloadInfo> downloadList);
	
	
	
	void willPauseDownloadItem(DownloadInfo result);
	
	void didPauseDownloadItem(DownloadInfo result);
	
	void didPauseDownloadList(List<? extends DownloadInfo> downloadList);
	
	
	
	void willStopDownloadItem(DownloadInfo result);
	
	void didStopDownloadItem(DownloadInfo result);
	
	void didStopDownloadList(List<? extends DownloadInfo> downloadList);
	

	
	void willDeleteDownloadItem(DownloadInfo result);

	void didDeleteDownloadItem(DownloadInfo result);

	void didDeleteDownloadList(List<? extends DownloadInfo> downloadList);

	
	

    /**
     * 下载的item完成时
     * @param result  被下载完成了的结果
     */
    void onFinishedDownload(DownloadInfo result);

    
    /**
     * 下载进展中
     * @param result
     */
    void onProgressDownload(DownloadInfo result);
    
    /**
     * 获得下一个任务
     */
    void getNextDownloadInfo(DownloadInfo result);

    
    /**
     * 下载failed时
     */
    void onFailedDownload(DownloadInfo result, int errorCode);
    
    /**
     * 没有下一个了
     */
    void noNextDownload(boolean isDownloadList);
}
