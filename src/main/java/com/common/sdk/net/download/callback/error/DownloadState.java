/*
 * Integer status codes for reporting download, database, storage and operation results; the class
 * holds only constants and no instance state. The codes are grouped by their ten-thousands digit:
 * 2 is network and transfer I/O, 3 is database and file checks, 5 is download outcomes, 6 is
 * operation results, 7 is SD card space or availability, 8 is other errors and 9 is no data.
 */
package com.common.sdk.net.download.callback.error;

public class DownloadState {
	
	
	/*
	 * 以下为下载状态码
	 */
	public static final int NET_ERROR_UNKNOWN = 20010; //未知错误
	public static final int NET_ERROR_NO_NET = 20001; //无网
	public static final int NET_ERROR_DEFAULT_NET_FAILED = 20003; //网络不通
			
	public static final int NET_ERROR_DOWNLOAD_IOEXCEPTION = 20101; //下载时，IO异常
	public static final int NET_ERROR_DOWNLOAD_FILE_IOEXCEPTION = 20102; //下载文件时，IO异常
	public static final int NET_ERROR_DOWNLOAD_INIT_EXCEPTION = 20103; //下载文件，初始化，线程同步，异常了
	public static final int NET_ERROR_DOWNLOAD_CLOSE_FILE_IO_EXCEPTION = 20104; //下载文件，关闭这个文件IO时，异常了
	
	public static final int DATABASE_ERROR_NO = 30001;
	public static final int DATABASE_ERROR_NO_FILE = 30002; //下载完文件，文件不存在
	public static final int DATABASE_ERROR_DELETE_FILE = 30003; //下载后，安装，再删除，删除无文件
	
	public static final int DOWNLOAD_SUCCESS = 50001;
	public static final int DOWNLOAD_PAUSE_SUCCESS = 50002;
	public static final int DOWNLOAD_STOP_SUCCESS = 50003;
	public static final int DOWNLOAD_THREAD_DELETY_SUCCESS = 50004;
	public static final int DOWNLOAD_SILENCE_PAUSE_SUCCESS = 50005;
	
	//操作数据库，操作文件成功
	public static final int OPERATION_SUCCESS = 60000;
	//添加时，已经存在，不重复了
	public static final int OPERATION_ALREADY_EXIST = 60001;
	//操作失败
	public static final int OPERATION_FAILED = 60002;
	
	/**
	 * A separate value from OPERATION_SUCCESS (60003 against 60000), so comparisons must name the
	 * exact constant they mean.
	 */
	public static final int OPERATION_SUCCESSED = 60003;
	
	/**
	 * Round base values of the network and database groups; the specific codes sit just above
	 * them, for example 20101 above 20000 and 30002 above 30000.
	 */
	public static final int NET_ERROR = 20000;
	public static final int DATABASE_ERROR = 30000;
	
	/**
	 * sd卡空间不足
	 */
	public static final int SD_NO_SPACE = 70000;
	
	/**
	 * sd卡无法使用
	 */
	public static final int SD_NO_USE = 70001;
	
	/**
	 * sd卡空间过小，无法下载文件
	 */
	public static final int SD_SPACE_SMALL = 70002;
	
	public static final int OTHER_ERROR = 80000;
	
	
	public static final int NO_DATA = 90000;
}
