package com.common.sdk.net.download.callback.error;

/**
 * 下载状态
 */
public enum DownloadEvent {
	/**
	 * 初始化完成
	 */
	INITIALIZATION_SUCCESS,
	
	/**
	 * 添加了一个下载项
	 */
	DID_ADD_DOWNLOAD_ITEM,
	
	/**
	 * 添加了多个下载项
	 */
	ADD_DOWNLOAD_LIST,
	
	/**
	 * 还未开始下载时
	 */
	WAIT_START_DOWNLOAD_ITEM,
	
	/**
	 * 多个还未开始下载时
	 */
	WAIT_START_DOWNLOAD_LIST,
	
	/**
	 * 即将开始下载
	 */
	WILL_START_DOWNLOAD_ITEM,
	
	
	/*
	 * 已经开始下载
	 */
	DID_START_DOWNLOAD_ITEM,
	
	/**
	 * 即将暂停
	 */
	WILL_PAUSE_DOWNLOAD_ITEM,
	
	/**
	 * 已经暂停
	 */
	DID_PAUSE_DOWNLOAD_ITEM,
	
	/**
	 * 批量暂停
	 */
	DID_PAUSE_DOWNLOAD_LIST,
	
	/**
	 * 即将停止
	 */
	WILL_STOP_DOWNLOAD_ITEM,
	
	/**
	 * 已经停止
	 */
	DID_STOP_DOWNLOAD_ITEM,
	/**
	 * 批量已经全部停止
	 */
	DID_STOP_DOWNLOAD_LIST,
	
	/**
	 * 即将删除
	 */
	WILL_DELETE_DOWNLOAD_ITEM,
	
	/**
	 * 已经删除
	 */
	DID_DELETE_DOWNLOAD_ITEM,
	/**
	 * 批量删除
	 */
	DID_DELETE_DOWNLOAD_LIST,
	
	/**
	 * 完成
	 */
	FINISHED_DOWNLOAD,
	
	/**
	 * 正进展中
	 */
	PROGRESS_DOWNLOAD,
	
	
    /**
     * 获得下一个任务
     */
    GET_NEXT_DOWNLOAD_INFO,
    
	/**
	 * 失败
	 */
	FAILED_DOWNLOAD,
	
	
}
