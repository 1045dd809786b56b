package com.common.sdk.net.connect.interfaces.impl;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import com.android.sohu.sdk.common.toolbox.FileUtils;
import com.android.sohu.sdk.common.toolbox.ImageUtils;
import com.android.sohu.sdk.common.toolbox.StringUtils;
import com.common.sdk.net.connect.http.DaylilyRequest;
import com.common.sdk.net.connect.http.NetworkResponseEx;
import com.common.sdk.net.connect.http.center.CacheReturnData;
import com.common.sdk.net.connect.http.center.tools.CacheUtils;
import com.common.sdk.net.connect.http.center.tools.HttpLog;
import com.common.sdk.net.connect.interfaces.IDataCacheListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCacheListener implements IDataCacheListener {

	private static String cacheFileExtension = ".ich";

	/** One megabyte of binary data */
	private static final int ONE_MEGABYTE = 1048576;

	private static final int MIN_FREE_SPACE_BYTES = ONE_MEGABYTE * 10;

	/**
	 * 用来保存图片的本地缓存路径
	 */
	private String cachePath;

	/**
	 * @param localPath
	 */
	public ImageCacheListener(String localPath) {
		super();
		this.cachePath = localPath;
	}

	@Override
	public CacheReturnData loadLocalDataAsync(DaylilyRequest request) {
		CacheReturnData returnData = new CacheReturnData();
		HttpLog.debug(request, "use ImageCacheListener to read data");

		Bitmap bitmap = null;
		if (!StringUtils.isEmpty(cachePath)) {
			bitmap = loadBitmapByPath(cachePath);
		} else {
			bitmap = loadBitmapByKey(request.getCacheKey());
		}

		if (bitmap == null) {
			HttpLog.debug(request, "no cache, getting from net");
			returnData.setSuccess(false);
		} else {
			HttpLog.debug(request, "data get from cache success");
			returnData.setData(bitmap);
			returnData.setSuccess(true);
			returnData.setOriginalData(false);
		}
		return returnData;
	}

	@Override
	public void saveDataAsync(DaylilyRequest request, NetworkResponseEx dataResult) {
		Object obj = dataResult.getParsedData();
		if (obj == null) {
			return;
		}

		if (obj instanceof Bitmap) {
			Bitmap bitmap = (Bitmap) obj;
			if (!StringUtils.isEmpty(cachePath)) {
				saveBitmapByPath(bitmap, cachePath);
			} else {
				String cacheKey = request.getCacheKey();
				saveBitmapByKey(bitmap, cacheKey);
			}
		}
	}

	/**
	 * read image from local dir.
	 * 
	 * @param key
	 *            - url or fileName for load.
	 * @return bitmap
	 */
	private Bitmap loadBitmap(String key, File file) {
		if (file == null) {
			return null;
		}

		Bitmap bitmap = null;
		if (file.exists()) {
			bitmap = ImageUtils.getBitmapFromFile(file);
			if (bitmap != null) {
				HttpLog.debug("get bitmap from local");
				return bitmap;
			}
		}

		HttpLog.debug("no bitmap in local");
		return bitmap;
	}

	/**
	 * read image from local dir.
	 * 
	 * @param cacheKey
	 *            - url or fileName for load.
	 * @return bitmap
	 */
	private Bitmap loadBitmapByKey(String cacheKey) {
		if (StringUtils.isBlank(cacheKey)) {
			HttpLog.debug("cacheKey is blank!!!");
			return null;
		}

		return loadBitmap(cacheKey, getCacheFile(cacheKey));
	}

	/**
	 * read image from local dir.
	 * 
	 * @param cachePath
	 *            - filePath for load.
	 * @return bitmap
	 */
	private Bitmap loadBitmapByPath(String cachePath) {
		if (StringUtils.isBlank(cachePath)) {
			HttpLog.debug("cachePath is blank!!!");
			return null;
		}

		return loadBitmap(cachePath, new File(cachePath));
	}

	/**
	 * save bitmap into sdcard.
	 * 
	 * @param bitmap
	 *            - bitmap to be saved.
	 * @param cacheKey
	 *            - url or fileName for save.
	 * @return save result.
	 */
	private boolean saveBitmapByKey(Bitmap bitmap, String cacheKey) {
		if (StringUtils.isBlank(cacheKey)) {
			HttpLog.debug("cacheKey is blank!!!");
			return false;
		}

		return saveBitmapToFile(bitmap, getCacheFile(cacheKey));
	}

	/**
	 * save bitmap into sdcard.
	 * 
	 * @param bitmap
	 *            - bitmap to be saved.
	 * @param cachePath
	 *            - file path for save.
	 * @return save result.
	 */
	private boolean saveBitmapByPath(Bitmap bitmap, String cachePath) {
		if (StringUtils.isBlank(cachePath)) {
			HttpLog.debug("cachePath is blank!!!");
			return false;
		}
		return saveBitmapToFile(bitmap, new File(cachePath));
	}

	private boolean saveBitmapToFile(Bitmap bitmap, File file) {

		if (bitmap == null || file == null || StringUtils.isBlank(file.getAbsolutePath())) {
			return false;
		}

		int freeSpace = getAvailableSpace();
		if (MIN_FREE_SPACE_BYTES > freeSpace) {
			return false;
		}
		if (file == null) {
			return false;
		}
		if (file.length() == 0) {
			file.delete();
		}

		if (file.exists()) {
			touchFile(file);
			return false;
		}

		OutputStream fOut = null;
		try {
			FileUtils.makeDIRAndCreateFile(file.getPath());
			fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
		} catch (IOException e) {
			HttpLog.error(e);
			return false;
		} finally {
			if (fOut != null) {
				try {
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					HttpLog.error(e);
				}
			}
		}
		return true;
	}

	/**
	 * Updates the file's last-modified time to now.
	 * 
	 * @param file
	 */
	private void touchFile(File file) {
		file.setLastModified(System.currentTimeMillis());
	}

	/**
	 * 
	 * get image cache file of url.
	 * 
	 * @param url
	 *            - cache key.
	 * @return - cache file.
	 */
	public File getCacheFile(String url) {

		File cachePath = CacheUtils.getImageCacheDir();
		if (cachePath == null)
			return null;

		File cacheFile = new File(cachePath, FileUtils.getFilenameForKey(url, cacheFileExtension));

		return cacheFile;
	}

	/**
	 * get sdcard space.
	 * 
	 * @return space of sdcard.
	 */
	private int getAvailableSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		double sdAvailSize = (double) stat.getAvailableBlocks() * stat.getBlockSize();
		return (int) sdAvailSize;
	}
}
