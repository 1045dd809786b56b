/*
 * Builds the download subsystem. createBuilder prepares the storage directory and database from
 * the shared Context, creates a DownloadQueue over a HurlStack, initializes it, and logs the
 * milliseconds each step took. setContext must run before createBuilder, because every step reads
 * the static context.
 */
package com.common.sdk.net.download;

import android.content.Context;

import com.common.sdk.net.connect.http.HttpStack;
import com.common.sdk.net.connect.http.HurlStack;
import com.common.sdk.net.download.queue.DownloadDatabase;
import com.common.sdk.net.download.interfaces.IDownloadBuilder;
import com.common.sdk.net.download.util.DownloadFilePathUtils;
import com.common.sdk.net.download.util.DownloadLog;

public class DownloadManager {

	/**
	 * Process-wide Context shared by every caller; it stays null until setContext is called.
	 */
	private static Context context;

	public static Context getContext() {
		return context;
	}

	protected static void setContext(Context context) {
		DownloadManager.context = context;
	}

	protected static IDownloadBuilder createBuilder() {
		long t0 = System.currentTimeMillis();
		// 初始化sd目录
		DownloadFilePathUtils.initiateDirectory(context);
		long t1 = System.currentTimeMillis();
		DownloadLog.debug("downloadtime DownloadManger SD" + ( t1 - t0));
		// 初始化sqlite
		DownloadDatabase.setContext(context);
		long t2 = System.currentTimeMillis();
		DownloadLog.debug("downloadtime DownloadManger SQLite" + ( t2 - t1));
		// 实例化下载枢纽管理类
		HttpStack httpStack = new HurlStack();
		long t3 = System.currentTimeMillis();
		DownloadLog.debug("downloadtime DownloadManger HurlStack " + ( t3 - t2));
		
		IDownloadBuilder downloadBuilder = new DownloadQueue(httpStack);
		long t4 = System.currentTimeMillis();
		DownloadLog.debug("downloadtime DownloadManger new DownloadQueue" + ( t4 - t3));
		
		// 初始化
		downloadBuilder.initialization();
		long t5 = System.currentTimeMillis();
		DownloadLog.debug("downloadtime DownloadManger DownloadQueue init" + ( t5 - t4));

		return downloadBuilder;
	}
}
