package com.common.sdk.net.download.interfaces;

import com.common.sdk.net.download.callback.interfaces.IDownloadCallback;
import com.common.sdk.net.download.request.model.DownloadInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Controls the download lifecycle: registering callbacks, adding, starting, pausing, stopping and
 * deleting single items or lists, restarting stopped or paused tasks, and reading the downloading
 * and finished lists. The boolean flags on addDownloadItem, startDownloadItem and
 * restartAllSDStopTasks choose whether an item goes to the head of the queue or to the end.
 * deleteAndAddDownloadItem removes the item first and then adds it again.
 */
public interface IDownloadBuilder {

	/**
	 * 初始化数据
	 */
	void initialization();

	/**
	 * 注册交互接口
	 * 
	 * @param downloadCallback
	 */
	void registerCallback(IDownloadCallback downloadCallback);

	/**
	 * 取消注册
	 * 
	 * @param downloadCallback
	 */
	void unregisterCallback(IDownloadCallback downloadCallback);

	/**
	 * 先删除，再添加
	 */
	void deleteAndAddDownloadItem(DownloadInfo downloadItem);

	/**
	 * 添加一个下载项
	 * 
	 * @param downloadItem
	 */
	void addDownloadItem(DownloadInfo downloadItem);

	/**
	 * 添加一个下载项
	 * 
	 * @param downloadItem
	 */
	void addDownloadItem(DownloadInfo downloadItem, boolean isNeedInsertHead);

	/**
	 * 添加一个下载列表
	 * 
	 * @param downloadList
	 */
	void addDownloadList(List<? extends DownloadInfo> downloadList);

	/**
	 * 暂停一个下载项
	 * 
	 * @param downloadItem
	 */
	void pauseDownloadItem(DownloadInfo downloadItem);

	/**
	 * 暂停下载项列表
	 * 
	 * @param downloadList
	 */
	void pauseDownloadList(List<? extends DownloadInfo> downloadList);

	/**
	 * 开启下载项
	 * 
	 * @param downloadItem
	 */
	void startDownloadItem(DownloadInfo downloadItem);
	
	/**
	 * 
	 * @param downloadItem
	 * @param isHeadPriority
	 *            为true，优先开启下载，false，放到最后
	 */
	void startDownloadItem(DownloadInfo downloadItem, boolean isHeadPriority);

	/**
	 * 开始任务列表
	 * 
	 * @param downloadList
	 */
	void startDownloadList(List<? extends DownloadInfo> downloadList);

	/**
	 * 停止正在下载的一项
	 * 
	 * @param downloadItem
	 */
	void stopDownloadingItem(DownloadInfo downloadItem);

	/**
	 * 停止下载列表
	 * 
	 * @param downloadList
	 */
	void stopDownloadList(List<? extends DownloadInfo> downloadList);
	
	
	/**
	 * 删除下载项的任务
	 * 
	 * @param downloadItem
	 */
	void deleteDownloadItem(DownloadInfo downloadItem);

	/**
	 * 删除下载项列表
	 * 
	 * @param downloadList
	 */
	void deleteDownloadList(List<? extends DownloadInfo> downloadList);

	
	
	/**
	 * 下载中的列表
	 * 
	 * @return
	 */
	List<DownloadInfo> getDownloadingList();

	/**
	 * 完成下载的列表
	 * 
	 * @return
	 */
	List<DownloadInfo> getDownloadedList();

	/**
	 * 对照表.
	 */
	HashMap<String, DownloadInfo> getDownloadGeneral();

	
	/**
	 * 重新开启所有停止下载的任务
	 */
	void restartAllStopTasks();

	/**
	 * 重新开启所有SD卡停止下载的任务
	 */
	void restartAllSDStopTasks(boolean isAddToHead);

	/**
	 * 重新开启所有暂停下载的任务
	 */
	void restartAllPauseTasks();
	
	/**
	 * 重新开启所有任务
	 */
	void restartAllTasks();

	/**
	 * 暂停所有下载
	 */
	void pauseAllDownloadingTasks();
	
	/**
	 * 停止所有下载
	 */
	void stopAllDownloadingTasks();
}
