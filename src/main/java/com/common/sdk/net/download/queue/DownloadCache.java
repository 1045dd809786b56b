/*
 * Keeps one static map of download infos, which getCache loads from DownloadDao when it is empty
 * and getCopy hands out as a copy.
 */
package com.common.sdk.net.download.queue;

import com.common.sdk.net.download.request.model.DownloadInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载队列缓存器，做队列缓存
 *
 */
public class DownloadCache {

    private static final HashMap<String, DownloadInfo> cache = new HashMap<String, DownloadInfo>();

    /**
     * 实例化一份map
     */
    public static HashMap<String, DownloadInfo> getCopy() {
        // HashMap.clone copies only the mapping; the DownloadInfo values are the same objects held
        // in the cache.
        return (HashMap<String, DownloadInfo>) getCache().clone();
    }

    /**
     * 暂停第一个未下载完成的请求
     *
     * @deprecated
     * @return 再找到符合条件的请求时返回true
     */
    @Deprecated
    protected static boolean pauseFirstUnfinished() {
        DownloadInfo cur = null;
        // HashMap iteration order is unspecified, so the info paused is whichever unfinished one
        // the map yields first.
        for (Map.Entry<String, DownloadInfo> entry : getCache()
                .entrySet()) {
            cur = entry.getValue();
            if (!cur.isFinishDownload()) {
                cur.pauseDownload();
                return true;
            }
        }
        return false;
    }

    /**
     * 在第一次调用时才初始化
     */
    protected static HashMap<String, DownloadInfo> getCache() {
        // Loads whenever the map is empty, so a load that adds nothing is tried again on the next
        // call.
        if (cache.isEmpty()) {
            DownloadDao.loadDownloadInfos(cache);
        }
        return cache;
    }
}
