package com.common.sdk.net.download.callback.interfaces;

import com.common.sdk.net.download.callback.error.DownloadEvent;
import com.common.sdk.net.download.request.model.DownloadInfo;

import java.util.List;

/**
 * 通知接口
 */
public interface DownloadCallbackNotifier {
    /**
     * 通知
     * @param callback       回调对象
     * @param code           错误码
     * @param event          事件
     * @param item        数据
     */
    void notifyItemWithCode(final IDownloadCallback callback, final int code, final DownloadEvent event, final DownloadInfo item);

    /**
     * 通知
     * @param callback       回调对象
     * @param event          事件
     * @param item        数据
     */
    void notifyItem(final IDownloadCallback callback, final DownloadEvent event, final DownloadInfo item);
    
    
    
    /**
     * 通知
     * @param callback       回调对象
     * @param code           错误码
     * @param itemList        数据
     */
    void notifyListWithCode(final IDownloadCallback callback, final int code,final List<DownloadInfo> itemList);

    /**
     * 通知
     * @param callback       回调对象
     * @param event          事件
     * @param itemList        数据
     */
    void notifyList(final IDownloadCallback callback, final DownloadEvent event,final List<DownloadInfo> itemList);
}
