/*
 * Concrete download model for an APK. It is identified by packageName and versionCode, which
 * together form the key. It also carries source, category, priority, thread count, an icon URL, an
 * optional second URL, a build flag and two volatile flags for silent pause and SD-card
 * permission. The suffix used for the file path is always DOWNLOAD_FILE_EXT. SD-card presence is
 * checked by passing the cached path from AbsDownloadInfo to DownloadFilePathUtils.
 * DownloadRequest reads this class's state and silent-pause flag.
 */
package com.common.sdk.net.download.request.model;

import android.annotation.SuppressLint;

import com.common.sdk.net.download.util.DownloadFilePathUtils;

/**
 * Data模型
 */
@SuppressLint("UseSparseArrays")
public class DownloadInfo extends AbsDownloadInfo {

	/**
	 * Values for isbuild. isbuild() treats anything other than BUILD_NUBUILD as built, so 1 or any
	 * other nonzero value returns true.
	 */
	public static final int BUILD_NUBUILD = 0;
	public static final int BUILD_BUILDED = 1;

	
	/**
	 * 下载优先级
	 */
	public static final int DOWNLOAD_PRIORITY_5 = 5;
	public static final int DOWNLOAD_PRIORITY_10 = 10;
	
	/**
	 * 下载来源：主下载列表
	 */
	public static final int DOWNLOAD_SOURCE_MAIN = 1001;
	/**
	 * 下载来源：播放
	 */
	public static final int DOWNLOAD_SOURCE_PLAY = 1002;
	
	/**
	 * 其他
	 */
	public static final int DOWNLOAD_SOURCE_OTHER = 1100;
	
	/**
     * 包名
     */
    private String packageName = "";
    /**
     * 文件名称,不包包含文件后缀
     */
    private String fileName = "";
    /**
     * 文件后缀
     */
    private String suffixName = "";
    
    
    /**
     * 线程数
     */
    private int threadNum = 0;
    /**
     * 版本号
     */
    private int versionCode;
    /**
     * icon url
     */
    private String iconPicPath;
    /**
     * 是否build
     */
    private int isbuild = BUILD_NUBUILD;
    /**
     * 副包url
     */
    private String downloadPathTwo;
    
    
    /**
     * 是否静默下载暂停
     */
	private volatile boolean isSilenceDownloadPause;
	/**
	 * 是否可以下载
	 */
	private volatile boolean isSdEnableDownload;
	/**
	 * 下载优先级
	 * @see #DOWNLOAD_PRIORITY_5 #DOWNLOAD_PRIORITY_10
	 */
	private int downloadPriority;
	
	
	/**
	 * 种类
	 */
	private long cateCode;
	
	
	/**
	 * 下载来源
	 * @see #DOWNLOAD_SOURCE_MAIN #DOWNLOAD_SOURCE_PLAY #DOWNLOAD_SOURCE_OTHER
	 */
	private long downloadSource;
	
	
	@Override
	public int getType() {
		// Always APK_TYPE, whatever the suffix or source; DownloadRequest.getDownloadType returns
		// this value.
		return AbsDownloadInfo.APK_TYPE;
	}
	
	
	public long getDownloadSource() {
		return downloadSource;
	}
    
	
	public int getDownloadPriority() {
		return downloadPriority;
	}
	
	
	public void setDownloadPriority(int downloadPriority) {
		this.downloadPriority = downloadPriority;
	}
	
    /**
     * 返回包名
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * 返回版本号
     */
    public int getVersionCode() {
        return versionCode;
    }
    
    /**
     * 获得文件名
     */
    public String getFileName() {
        return fileName;
    }
    
    public void setFileName(String fileName) {
    	this.fileName = fileName;
    }
    
    /**
     * 获得文件后缀名
     */
    public String getSuffixChildrenName() {
    	// Returns the settable suffixName field. getSuffixName ignores this field and returns
    	// DOWNLOAD_FILE_EXT for the file path, so setSuffixName does not change where the file is
    	// stored.
    	return suffixName;
    }
    
    public void setSuffixName(String suffixName) {
    	this.suffixName = suffixName;
    }
    
    /**
     * 获得build标记
     */
    public int getIsbuild() {
    	return isbuild;
    }
    
    public void setIsbuild(int isbuild) {
    	this.isbuild = isbuild;
    }
    
    /**
     * 获取下载路径2
     * @return
     */
    public String getDownloadPathTwo() {
    	return downloadPathTwo;
    }
    
    /**
     * 设置下载路径2
     */
    public void setDownloadPathTwo(String downloadPathTwo) {
    	this.downloadPathTwo = downloadPathTwo;
    }
    
    /**
     * This flag and isSdEnableDownload are volatile, so a change made on one thread is seen by
     * download threads without locking.
     */
    public boolean isSilenceDownloadPause() {
		return isSilenceDownloadPause;
	}
	
	public void pauseSilenceDownload() {
		this.isSilenceDownloadPause = true;
	}
	
	/**
	 * 解开静默下载暂停
	 */
	public void unPauseSilenceDownload() {
		this.isSilenceDownloadPause = false;
	}
	
	

	public boolean isSdEnableDownload() {
        return this.isSdEnableDownload;
    }

    /**
     * isSdEnableDownload starts false for a new info and stays false until enableDownload is
     * called.
     */
    public void unEnableDownload() {
        this.isSdEnableDownload = false;
    }

    public void enableDownload() {
        this.isSdEnableDownload = true;
    }

    @Override
	public String getKey() {
		// Built lazily as packageName + "_" + versionCode; for example, "demo" and 12 give
		// "demo_12". Once set it is never rebuilt, and a null packageName gives "null_12".
		if(key==null){
			key = packageName + "_" + versionCode;
		}
		return key;
	}
    
    @Override
    public String getSuffixName() {
    	return DOWNLOAD_FILE_EXT;
    }
    

	
	public long getCateCode() {
		return cateCode;
	}
	
	public void setCateCode(long cateCode) {
		this.cateCode = cateCode;
	}
	
	public int getThreadNum() {
		return threadNum;
	}
	
	/**
	 * 设置线程数
	 */
	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}
	
	
	public String getIconPicPath() {
		return iconPicPath;
	}
	
	public void setIconPicPath(String iconPicPath) {
		this.iconPicPath = iconPicPath;
	}
	
	

	
    
    
	@Deprecated
	public String errorCode;
	
    
    
	/**
	 * A plain field, unlike the volatile pause and SD flags.
	 */
	private boolean canceled = false;
	

	public boolean isCanceled() {
		return canceled;
	}


	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
    
	
	
	public boolean isbuild() {
		if(isbuild==BUILD_NUBUILD){
			return false;
		}
		return true;
	}

	/**
	 * downloadSource arrives as an int but is stored in a long field and returned as a long.
	 */
	public DownloadInfo(int downloadSource, long cateCode, String packageName, int versionCode, String downloadPath) {
		// Defaults the priority to DOWNLOAD_PRIORITY_10.
		this(downloadSource,cateCode,packageName,versionCode,downloadPath,DOWNLOAD_PRIORITY_10);
	}
	
	public DownloadInfo(int downloadSource, long cateCode, String packageName, int versionCode, String downloadPath,int downloadPriority) {
		// The superclass constructor records downloadPath and stamps requestStartTime with the
		// current time.
		super(downloadPath);
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.downloadPriority = downloadPriority;
		this.cateCode = cateCode;
		this.downloadSource = downloadSource;
	}
	
	/**
	 * 判断此应用SD卡中是否有文件
	 */
	public boolean isHasSDFile() {
		// Resolves the cached file path, computing it on the first call, and passes it to
		// DownloadFilePathUtils.isHasSDFile.
		return DownloadFilePathUtils.isHasSDFile(getDownloadFilePath());
	}
	

	@Override
	public String toString() {
		return super.toString() + ", downloadPriority:" + downloadPriority + ", packageName:" + packageName
			+ ", fileName:" + suffixName + ", versionCode:" + versionCode + ", isbuild:" + isbuild;
	}

}
