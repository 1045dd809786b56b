/*
 * Caches network responses as Java-serialized files, with one file per request chosen by
 * CacheUtils. Loading deserializes the file and counts it as a hit if the device is offline or the
 * entry hasn't expired. Saving stamps the current time and the configured validity, then clears
 * parsed data so that only the raw response is written. The static read and write helpers
 * synchronize on the class, so calls through them never overlap.
 */
package com.common.sdk.net.connect.interfaces.impl;

import com.common.sdk.net.connect.http.DaylilyRequest;
import com.common.sdk.net.connect.http.NetworkResponseEx;
import com.common.sdk.net.connect.http.center.CacheReturnData;
import com.common.sdk.net.connect.http.center.tools.CacheUtils;
import com.common.sdk.net.connect.http.center.tools.HttpLog;
import com.common.sdk.net.connect.interfaces.IDataCacheListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;

public class DefaultCacheListener implements IDataCacheListener {
	/**
	 * Validity in seconds written into each saved response; it is 20 minutes unless a positive
	 * value is set.
	 */
	private int expiryTimeSeconds = 20 * 60;

	public static final int EXPIRED_TIME_FIVE_MINUTE = 5 * 60;

	public DefaultCacheListener(int ts) {
		setExpiredTimeInSeconds(ts);
	}

	public DefaultCacheListener() {
		super();
	}

	/**
	 * 
	 * @param ts
	 *            过期时间（单位秒）
	 */
	public void setExpiredTimeInSeconds(int ts) {
		// Zero or negative values are ignored, so the previous validity stays.
		if(ts <= 0) return;
		expiryTimeSeconds = ts;
	}

	@Override
	public CacheReturnData loadLocalDataAsync(DaylilyRequest request) {
		CacheReturnData data = new CacheReturnData();

		HttpLog.debug(request, "use DefaultCacheListener to read data");

		File cacheFile = CacheUtils.getCacheFile(request);

		/*
		 * 未获取到缓存文件
		 */
		if (cacheFile == null) {
			HttpLog.debug(request, "do not get sd cache file, sd card may be not exists");
			data.setSuccess(false);
			return data;
		}

		Object obj = readSerObjectFromFile(cacheFile);

		if (obj == null) { //缓存未命中
			HttpLog.debug(request, "no cache, getting from net");
			data.setSuccess(false);
		} else {
			//网络不可用时直接使用缓存数据
			NetworkResponseEx response = (NetworkResponseEx) obj;
			// When offline, cached data is returned even if expired, since no fresher copy can be
			// fetched.
			if (!CacheUtils.isOnline()) {
				HttpLog.debug(request, "net is not available");
				data.setData(response);
				data.setSuccess(true);
				return data;
			}
			// Online, an expired entry is reported as a miss, just like a missing file.
			if (response.isExpired()) { //缓存已过期
				HttpLog.debug(request, "data expired, get getting from net");
				data.setSuccess(false);
			} else {
				// 命中缓存
				HttpLog.debug(request, "data get from cache success");
				data.setData(response);
				data.setSuccess(true);
			}
		}
		return data;
	}

	@Override
	public void saveDataAsync(DaylilyRequest request, NetworkResponseEx datas) {
		HttpLog.debug(request, "save data to cache, expiredTime is " + expiryTimeSeconds + "s");
		File cacheFile = CacheUtils.getCacheFile(request);
		// Save time and validity are stored inside the serialized object, alongside the response.
		datas.setSaveTime(Calendar.getInstance().getTimeInMillis());
		datas.setValidInterval(expiryTimeSeconds);
		// This mutates the caller's object, so anyone still holding datas loses its parsed result
		// too.
		datas.setParsedData(null);// 不存储解析的数据
		saveSerObjectToFile(datas, cacheFile);
		HttpLog.debug(request, "data saved");
	}

	/**
	 * 为实体类实现序列化,才可以把实体类通过本方法缓存到文件中
	 * 
	 * @param persistent
	 * @param file
	 */
	public synchronized static void saveSerObjectToFile(Object persistent, File file) {
		// A null object or file writes nothing; other failures are only logged, so the caller
		// never learns that a save failed.
		if (persistent == null || file == null) {
			return;
		}
		FileOutputStream fileStream = null;
		ObjectOutputStream outputStream = null;
		try {
			outputStream = new ObjectOutputStream(fileStream = new FileOutputStream(file));
			outputStream.writeObject(persistent);
		} catch (FileNotFoundException e) {
			HttpLog.error(e);
		} catch (IOException e) {
			HttpLog.debug(e.getMessage());
		} finally {
			// As in readSerObjectFromFile: without a written stream header only the file stream is
			// open.
			Closeable stream = outputStream != null ? outputStream : fileStream;
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					HttpLog.debug(e.getMessage());
				}
			}
		}
	}

	/**
	 * 从文件中还原序列化的实体类
	 * 
	 * @param fileFullName
	 * @return
	 */
	public synchronized static Object readSerObjectFromFile(String fileFullName) {
		Object persistent = null;
		FileInputStream fileStream = null;
		ObjectInputStream inputStream = null;
		try {
			// Any failure, including a missing file or an unreadable or mismatched class, is
			// logged and yields null, which loadLocalDataAsync treats as a cache miss.
			inputStream = new ObjectInputStream(fileStream = new FileInputStream(fileFullName));
			persistent = inputStream.readObject();
		} catch (Exception e) {
			HttpLog.debug(e.getMessage());
		} finally {
			// Without a readable stream header only the file stream is open.
			Closeable stream = inputStream != null ? inputStream : fileStream;
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					HttpLog.debug(e.getMessage());
				}
			}
		}
		return persistent;
	}
	
	/**
	 * The file must be non-null because getPath is called directly; loadLocalDataAsync checks for
	 * null before calling.
	 */
	public synchronized static Object readSerObjectFromFile(File file) {
		return readSerObjectFromFile(file.getPath());
	}

}
