package com.common.sdk.net.download.request.model;

/**
 * A download of any other file (type 2), named by its URL and its suffix. It runs at priority 5,
 * as a silent task that adding a normal task pauses. The URL stands for its package name and its
 * version is 1, so DownloadDao rebuilds the same key from the stored URL.
 */
public class DownloadGeneral extends DownloadInfo {

	public DownloadGeneral(int downloadSource, String downloadPath, String suffixName) {
		super(downloadSource, 0, downloadPath, 1, downloadPath, DOWNLOAD_PRIORITY_5);
		setSuffixName(suffixName);
	}

	@Override
	public int getType() {
		return AbsDownloadInfo.OTHER_TYPE;
	}

	@Override
	public String getSuffixName() {
		return getSuffixChildrenName();
	}
}
