/*
 * Two outcomes: a result object flagged as cached or not, or an error given as a DownloadState.
 */
package com.common.sdk.net.download.interfaces;

import com.common.sdk.net.download.callback.error.DownloadState;

/**
 * 下载结果监听器
 * 
 */
public interface DownloadResultListener {

	public void onDownloadResult(Object obj,boolean fromCache);

	public void onDownloadError(DownloadState downloadState);
}
