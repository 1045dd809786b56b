/*
 * Base model for one download: the URL, a creation timestamp used for ordering, byte counts,
 * speed, percentage and an integer state. Subclasses supply the type, the key and the file suffix.
 * State moves among STATE_WAIT through STATE_DELETED through one named method per state, most of
 * them paired with an is* check, and all of them synchronized on the instance. File size, speed
 * and percentage are volatile for reads across threads. The local file path is derived from the
 * URL and suffix on first request and then cached.
 */
package com.common.sdk.net.download.request.model;

import com.android.sohu.sdk.common.toolbox.StringUtils;
import com.common.sdk.net.download.util.DownloadFilePathUtils;

import java.io.File;

/**
 * 下载数据模型
 * @see DownloadInfo
 */
public abstract class AbsDownloadInfo {

	/**
	 * Type codes returned by getType; DownloadInfo returns APK_TYPE.
	 */
	public static final int APK_TYPE = 1;
	public static final int OTHER_TYPE = 2;

	public static final String DOWNLOAD_FILE_EXT = ".apk";
	
	
	/**
	 * The states are consecutive ints from 0 to 6. Because downloadState starts at 0, a newly
	 * built info already counts as waiting.
	 */
	public static final int STATE_WAIT = 0x0;
	public static final int STATE_DOWNLOADING = STATE_WAIT + 1;
	public static final int STATE_PAUSE_DOWNLOADING = STATE_WAIT + 2;
	public static final int STATE_STOP_DOWNLOADING = STATE_WAIT + 3;
	public static final int STATE_FINISH = STATE_WAIT + 4;
	/**
	 * 删除
 	 */
	public static final int STATE_DELETE =  STATE_WAIT + 5;
	/**
	 * 已经删除
	 */
	public static final int STATE_DELETED= STATE_WAIT + 6;
	
	/**
	 * 下载Key值，用来做唯一性的
	 */
	protected String key;
	
	/**
	 * 下载路径
	 */
	protected String downloadPath;
	
	
	
	
	/**
     * 下载类型
     */
	protected abstract int getType();
	/**
     * 得到主键
     */
	public abstract String getKey();
    /**
     * 得到用来rename的后缀
     */
	public abstract String getSuffixName();

	
	
	/**
     * 下载请求生成的时间，用于排序
     */
	private long requestStartTime = 0;

	/**
     * 下载状态
     */
    private int downloadState = 0;

	/**
	 * Stamps the creation time in milliseconds. DownloadRequest compares this value, so infos
	 * created earlier sort first unless setRequestStartTime replaces the value.
	 */
	public AbsDownloadInfo(String downloadPath) {
		this.downloadPath = downloadPath;
	    this.requestStartTime = System.currentTimeMillis();
	}
    
	/**
     * 下载路径
     */
    public String getDownloadPath() {
        return downloadPath;
    }
	/**
	 * 下载文件位置
	 */
	private File downloadFilePath;
	/**
	 * 下载文件位置
	 */
	public File getDownloadFilePath() {
		// Computed only on the first call and then reused, so later changes to downloadPath or the
		// suffix do not move the file location.
		if (downloadFilePath == null) {
			downloadFilePath = DownloadFilePathUtils.getDownloadFilePath(downloadPath, "." + getSuffixName());
		}
		return downloadFilePath;
	}

	/**
     * 已经下载的文件大小
     */
    private long alreadyDownloadSize = 0;

    public synchronized long getAlreadyDownloadSize() {
        return this.alreadyDownloadSize;
    }
    
    /**
     * 累加已经下载的大小
     */
    public synchronized void setAlreadyDownloadSize(long alreadyDownloadSize) {
        // Despite its name, this setter adds to the running total: calling it with 100 and then
        // 250 leaves 350. Callers must pass the newly received byte count, not an absolute size.
        this.alreadyDownloadSize += alreadyDownloadSize;
    }

    /**
     * 文件总大小
     */
    private volatile long fileSize = 0;

    public long getFileSize() {
        return this.fileSize;
    }
    
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
    
    /**
     * 下载速度
     */
    private volatile float speed = 0;

    public float getSpeed() {
        return this.speed;
    }
    
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * 下载百分比
     */
    private volatile int downloadPercentage = 0;
    
    public int getDownloadPercentage() {
        return this.downloadPercentage;
    }
    
    public void setDownloadPercentage(int downloadPercentage) {
        this.downloadPercentage = downloadPercentage;
    }
    
    /**
     * 获取下载状态
     */
    public synchronized int getState() {
        return this.downloadState;
    }

    /**
     * A raw setter that accepts any int and bypasses the named transitions. A value outside 0 to 6
     * matches none of the is* checks.
     */
    public synchronized void setState(int state) {
        this.downloadState = state;
    }
	
	public long getRequestStartTime() {
		return requestStartTime;
	}
    
	public void setRequestStartTime(long startTime) {
		this.requestStartTime = startTime;
	}
    
	/**
	 * Each transition method overwrites the state without looking at the previous one, so any
	 * state can move to any other.
	 */
	public synchronized void waitDownload() {
		this.downloadState = STATE_WAIT;
	}

    public synchronized boolean isWaitDownload() {
        return STATE_WAIT == this.downloadState;
    }

	public synchronized void startDownload() {
		this.downloadState = STATE_DOWNLOADING;
	}

	public synchronized boolean isStartDownload() {
		return STATE_DOWNLOADING == this.downloadState;
	}
	
	
	public synchronized void pauseDownload() {
		this.downloadState = STATE_PAUSE_DOWNLOADING;
	}

    public synchronized boolean isPauseDownload() {
        return STATE_PAUSE_DOWNLOADING == this.downloadState;
    }

	public synchronized void stopDownload() {
		this.downloadState = STATE_STOP_DOWNLOADING;
	}

    public synchronized boolean isStopDownload() {
        return STATE_STOP_DOWNLOADING == this.downloadState;
    }
    
    public synchronized void finishDownload() {
    	this.downloadState = STATE_FINISH;
    }
    
    
    public synchronized boolean isFinishDownload() {
		return STATE_FINISH == this.downloadState;
    }
    
    /**
     * STATE_DELETE is reported by isDeleteDownload. deletedDownload sets STATE_DELETED, and this
     * class has no is* check for that state.
     */
    public synchronized void deleteDownload() {
    	this.downloadState = STATE_DELETE;
    }
	
	public synchronized boolean isDeleteDownload() {
		return STATE_DELETE == this.downloadState;
	}
	
	public synchronized void deletedDownload() {
		this.downloadState = STATE_DELETED;
	}
	
	/**
	 * 此item是否已有下载的数据
	 */
	public boolean isDownloadingDBState() {
		// True once any bytes have been added to alreadyDownloadSize; a fresh info returns false.
		if (isHasDownloadedSize()) {
			return true;
		}
		return false;
    }
    
	private synchronized boolean isHasDownloadedSize() {
		if (alreadyDownloadSize == 0) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		// Reads the key field directly, so it prints null until a subclass's getKey has filled
		// that field in.
		return super.toString() + ", key:" + key + ", downloadState:" + downloadState + ", downloadPath" + downloadPath
				
				+ ", alreadyDownloadSize:" + alreadyDownloadSize + ", fileSize:" + fileSize
		        + ", speed:" + speed + ", downloadPercentage:" + downloadPercentage + ", requestStartTime :" + requestStartTime;
	}
	
	/**
	 * 用于比较的key
	 */
	public boolean isEqualKey(DownloadInfo downloadInfo) {
		// Returns false for a null argument or when this info's key is blank. Otherwise the keys
		// are compared with equals, so two DownloadInfo objects with the same packageName and
		// versionCode match.
		if (downloadInfo == null) {
			return false;
		}
		return !StringUtils.isBlank(getKey()) && getKey().equals(downloadInfo.getKey());
	}
	
	
	
	

}
