/*
 * Resolves and creates download folders under the app's external files directory, and answers
 * storage and network questions for the download code. initiateDirectory saves the context and
 * root directory in static fields. getDownloadFile and getDownloadFilePath build on that root, and
 * call initiateDirectory lazily with the saved context if the root is still unset. With no context
 * ever passed in, every path lookup returns null. The space checks read StorageUtils directly and
 * share no state with the path methods.
 */
package com.common.sdk.net.download.util;

import android.content.Context;

import com.android.sohu.sdk.common.toolbox.FileUtils;
import com.android.sohu.sdk.common.toolbox.NetworkUtils;
import com.android.sohu.sdk.common.toolbox.StorageUtils;

import java.io.File;

public class DownloadFilePathUtils {
    /**
     * Saved by initiateDirectory and reused both for lazy root setup and for the online check.
     */
    private static Context appContext;
    /**
     * Stays null when there is no external files directory or it cannot be created, and the path
     * methods then return null.
     */
    private static File rootCacheDir = null;
    private static final String DOWNLOAD_FILE_DIR = "DOWNLOAD_FILE";
    private static final long ONE_MEGABYTE = 1024 * 1024;
    private static final long MIN_SMALL_SPACE_BYTES = 100 * 1024;
    private static final long MIN_FREE_SPACE_BYTES = 1024 * ONE_MEGABYTE;
    private static final long MIN_FREE_SPACE_PERCENT = 40;

    public static Context getContext() {
        return appContext;
    }

    public static File getRootCacheDir() {
        return rootCacheDir;
    }

    public static File getDownloadFile() {
        synchronized (DownloadFilePathUtils.class) {
            return getSubDirectory(DOWNLOAD_FILE_DIR);
        }
    }

    /**
     * Returns true once available space reaches 102400 (100 * 1024) and false below that.
     */
    public static boolean isSpaceSmall() {

        long allSpace = StorageUtils.getAvailableSpace();
        if (allSpace < MIN_SMALL_SPACE_BYTES) {
            return false;
        }

        return true;
    }

    /**
     * Returns false only when both limits fail: available space below MIN_FREE_SPACE_BYTES and
     * below 40 percent of the total. Example: 500 MB free of 10240 MB gives 500*100/10240 = 4
     * percent, which is false; 2048 MB free of 102400 MB passes on the absolute limit.
     */
    public static boolean isHasSpace() {
        long allSpace = StorageUtils.getAllSpace();
        long availableSpace = StorageUtils.getAvailableSpace();
        long availableSpacePercent = (availableSpace * 100) / allSpace;
        if (availableSpace < MIN_FREE_SPACE_BYTES && availableSpacePercent < MIN_FREE_SPACE_PERCENT) {
            return false;
        }
        return true;
    }

    private static File getSubDirectory(String subDir) {
        // Lazy setup depends on a context saved by an earlier initiateDirectory call.
        if (rootCacheDir == null) {
            initiateDirectory(appContext);
        }

        // No root directory means no download folder either.
        if (rootCacheDir == null) {
            return null;
        }
        File folder = new File(rootCacheDir, subDir);
        if (folder == null) {
            return folder;
        }

        // The folder is created on demand, so callers can write into it directly.
        if (!folder.exists()) {
            folder.mkdirs();
        }

        return folder;

    }

    public static void initiateDirectory(Context context) {

        appContext = context;
        // Each call replaces the earlier root, and a null result clears it.
        rootCacheDir = getExternalFilesDirectory(context);

        if (rootCacheDir == null) {
            DownloadLog.debug("sd card may not exists");
            return;
        }

        if (!rootCacheDir.exists()) {
            rootCacheDir.mkdirs();
        }

    }

    public static boolean isHasSDFile(File sdFile) {
        if (sdFile == null) {
            return false;
        }
        synchronized (sdFile) {

            if (sdFile != null && sdFile.exists()) {
                return true;
            }

            return false;
        }
    }

    public static boolean deleteFile(File sdFile) {
        if (sdFile == null) {
            return false;
        }
        synchronized (sdFile) {
            if (sdFile != null && sdFile.exists()) {
                return sdFile.delete();
            }

            return false;
        }
    }

    private static File getExternalFilesDirectory(Context context) {
        try {
            if(context == null){
                return null;
            }
            // Passing null asks Android for the top-level app-specific external files directory.
            File externalFileDirs = context.getExternalFilesDir(null);
            if(externalFileDirs == null){
                return null;
            }
            DownloadLog.debug("externalFileDirs  is : " + externalFileDirs.getAbsolutePath());
            if (externalFileDirs.exists() || externalFileDirs.mkdirs()) {
                return externalFileDirs;
            } else {
                DownloadLog.debug("Unable to create external cache directory");
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isOnline() {
        return NetworkUtils.isOnline(appContext);
    }

    private static String toCacheFileName(String str) {
        return FileUtils.getFilenameForKey(str);
    }

    public static File getDownloadFilePath(String uriString, String fileType) {
        // The lock is on this String instance, so it only serializes callers that share the same
        // object.
        synchronized (uriString) {
            File downloadFilePath = getDownloadFile();
            if (downloadFilePath == null) {
                return null;
            }

            // The name is the FileUtils key-derived name with fileType appended unchanged, so the
            // same URI and type always map to the same file.
            return new File(downloadFilePath, toCacheFileName(uriString) + fileType);
        }
    }
}
