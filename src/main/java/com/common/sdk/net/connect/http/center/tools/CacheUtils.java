package com.common.sdk.net.connect.http.center.tools;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.android.sohu.sdk.common.toolbox.FileUtils;
import com.android.sohu.sdk.common.toolbox.NetworkUtils;
import com.common.sdk.net.connect.http.DaylilyRequest;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * 缓存文件选择器  目前分为 存储 图片和 数据两个缓存到不同的目录下
 * 存储空间的管理也是分散开的
 *
 */
public class CacheUtils {

	/**
	 * Set by initiateDirectory. getContext and isOnline depend on that call having run first.
	 */
	private static Context               appContext;
	/**
	 * Null until initiateDirectory runs, or when external storage is unavailable. Every
	 * sub-directory getter then returns null.
	 */
	private static File                  rootCacheDir            = null;
	private static final String          DATA_CACHE_DIR_NAME     = "DATACACHE";
	private static final String          IMAGE_CACHE_DIR_NAME    = "IMAGE";
	private static final int             ONE_MEGABYTE            = 1024 * 1024;
	private static final int             MIN_FREE_SPACE_BYTES    = 20 * ONE_MEGABYTE;
	/**
	 * 100 * 1024 * 1024 = 104857600 bytes. removeCacheIfNoSpaceLeft trims the image directory once
	 * its files add up to more than this.
	 */
	public static final long             IMAGE_CACHE_SIZE        = 100 * ONE_MEGABYTE;
	private static final String          IMAGE_KEY_SUFFIX        = ".ich";
	private static final String          DATA_KEY_SUFFIX         = ".dch";
	
	public static Context getContext() {
		return appContext;
	}

	/**
	 * Returns the root cache directory, or null if it could not be set up.
	 * 
	 * @return A File representing the root cache directory.
	 */
	public static File getRootCacheDir() {
		return rootCacheDir;
	}

	public static File getDataCacheDir() {
		return getSubCacheDir(DATA_CACHE_DIR_NAME);
	}
	
	public static File getImageCacheDir() {
		return getSubCacheDir(IMAGE_CACHE_DIR_NAME);
	}
	
	public static String getImageCacheName() {
		return IMAGE_CACHE_DIR_NAME;
	}
	
	private static AtomicBoolean cleanupInProgress  = new AtomicBoolean(false);

	/**
	 * Trims the image cache when it is over IMAGE_CACHE_SIZE or free external space is under
	 * MIN_FREE_SPACE_BYTES (20 MB). The compareAndSet lets only one caller run at a time and
	 * others return at once. The finally block reopens the gate even after an early return.
	 */
	public static void removeCacheIfNoSpaceLeft() {
		  if(!cleanupInProgress.compareAndSet(false, true)) { return;}
		  try {
			  File cacheDir = getImageCacheDir();
		      if (null == cacheDir) { return; }
		      
		      // Get the current cache dir size
		      final File[] files = cacheDir.listFiles();
		      if (null == files) { return; }
		      int cacheSize = 0;
		      for (int i = 0; i < files.length; i++) {
		    	  cacheSize += files[i].length();
		      }
		      
		      HttpLog.debug("current image cache size is : " + cacheSize);
		      
		      if ((cacheSize <= IMAGE_CACHE_SIZE)
		          && (MIN_FREE_SPACE_BYTES <= getAvailableStorageBytes())) {
		        return;
		      }
		      // Remove about 40% of the current cache size, oldest files first
		      final int triggerSize = (int) (0.4 * cacheSize + 1.0);
		      
		      // Example: with 150 MB cached, triggerSize is about 60 MB, so deletion stops at the
		      // first file that brings the removed total to 60 MB or more.
		      Arrays.sort(files, new ModifiedTimeComparator());
		      
		      int currentDeleteCount = 0;
		      for (int i = 0; i < files.length; i++) {
		    	int sizeOfTheFile = (int) files[i].length();
		    	long lastModifiedTime = files[i].lastModified();
		    	// Only files actually deleted count toward triggerSize. A failed delete is passed
		    	// over and the loop moves on.
		    	if (files[i].delete()) {
		    		currentDeleteCount += sizeOfTheFile;
		    	  HttpLog.debug("file removed, lastModify time is:" + lastModifiedTime) ;   
		        }
		        // Once enough is removed, the directory is listed again only to log the new size.
		        if (currentDeleteCount >= triggerSize) {
		        	int modifyCachesize = 0;
		        	File[] fileArray = cacheDir.listFiles();
		      		for (int j = 0; j < fileArray.length; j++) {
		      			modifyCachesize += fileArray[j].length();
		      		}
		    		      
		      		HttpLog.debug("image cache size after delete is : " + modifyCachesize);
		        	break;
		        }
		      }
		  } finally {
		      cleanupInProgress.set(false);
		  }
	}
	
	/**
	 * 
	 * @param request the request whose url names the cache file
	 */
	public static File getCacheFile(DaylilyRequest request) {
		File cacheDir = CacheUtils.getDataCacheDir();
		
		if (cacheDir == null) {
			return null;
		}
		// The file name is derived from the full URL including the query string, so requests that
		// differ only in parameters get separate cache files. The file may not exist yet.
		File cacheFile = new File(cacheDir, FileUtils.getFilenameForKey(request.getUrlWithQueryString(), DATA_KEY_SUFFIX));
		
		HttpLog.debug(request, "get cache file : " + cacheFile.getAbsolutePath());
		return cacheFile;
	}

	/**
	 * Returns the amount of available storage space remaining on the external
	 * storage, in bytes.
	 * 
	 * @return number of available bytes
	 */
	private static int getAvailableStorageBytes() {
		// Measures the external storage root, not the cache directory itself.
		StatFs availableFsStats = new StatFs(Environment.getExternalStorageDirectory().getPath());
		double availableSpace = (double) availableFsStats.getAvailableBlocks()
				* availableFsStats.getBlockSize();
		return (int) availableSpace;
	}
	
	/**
	 * Returns the named directory under the root cache dir, creating it if missing.
	 * 
	 * @param name directory name
	 * @return the directory, or null if there is no root cache dir
	 */
	private static File getSubCacheDir(String name) {
		if(null == rootCacheDir)
			return null;
		File tmpDir = new File(rootCacheDir, name);
		// The result of mkdirs is not checked, so the returned directory may still be missing.
		if(null != tmpDir && !tmpDir.exists())
			tmpDir.mkdirs();
		return tmpDir;
	}
	
	/**
	 * 初始化主目录
	 * @param context
	 */
	public static void initiateDirectory(Context context) {
        // Must run before the other methods here. The context is stored even when no external
        // directory is found.
        appContext = context;
        rootCacheDir = getExternalCacheDir(context);
        if(null == rootCacheDir) {
        	HttpLog.debug("sd card may not exists");
        	return;
        }
        if(!rootCacheDir.exists()) {
        	rootCacheDir.mkdirs();
        }
	}

	/**
	 * Get the external app files directory, creating it if missing.
	 *
	 * @param context The context to use
	 * @return The external files dir, or null if unavailable
	 */
	protected static File getExternalCacheDir(Context context) {
    	File externalFileDirs = null;
    	try {
    		// getExternalFilesDir can throw or return null when external storage is not mounted.
    		// Both cases mean there is no cache.
    		externalFileDirs = context.getExternalFilesDir(null);
    	} catch (Exception e) {
    		return null;
    	}
    	
    	if(externalFileDirs == null) {
    		return null;
    	}
    	
    	HttpLog.debug("externalFileDirs  is : " + externalFileDirs.getAbsolutePath());
    	
    	if (!externalFileDirs.exists()) {
		     if (!externalFileDirs.mkdirs()) {
		    	HttpLog.debug("Unable to create external cache directory");
		    	return null;
		     }
	    }
	    return externalFileDirs;
    }

	/**
	 * Sorts ascending by lastModified, so the oldest files come first. Equal times compare as 0.
	 */
	private static class ModifiedTimeComparator implements Comparator<File> {
		public int compareByModified(File object1, File object2) {
			if (object1.lastModified() > object2.lastModified()) {
				return 1;
			} else if (object1.lastModified() == object2.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}

		@Override
		public int compare(File object1, File object2) {
			return compareByModified(object1, object2);
		}
	}
	
	/**
	 * 是否连接网络
	 */
	public static boolean isOnline() {
		return NetworkUtils.isOnline(appContext);
	}

	/**
	 * Returns the image cache file for the given key, or null if there is no image cache dir.
	 */
	public static File getImageFileForKey(String url) {
		File dir = CacheUtils.getImageCacheDir();
		if (null == dir) {
			return null;
		} else {
			// The ".ich" suffix keeps image entries apart from data entries (".dch") that use the
			// same key scheme.
			File file = new File(dir, FileUtils.getFilenameForKey(url, IMAGE_KEY_SUFFIX));
			return file;
		}
	}
}
