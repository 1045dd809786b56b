/*
 * Orders download requests so that higher priority comes first and, among equal priorities, the
 * earlier request start time comes first.
 */
package com.common.sdk.net.download.util;

import com.common.sdk.net.download.request.model.DownloadInfo;

import java.util.Comparator;

public class DownloadInfoComparatorUtils  implements Comparator<DownloadInfo>{


    @Override
    public int compare(DownloadInfo downloadInfo1, DownloadInfo downloadInfo2) {

        // Example: priority 5 against 3 returns -1, which places the first ahead. Equal priorities
        // with start times 100 and 200 also return -1.
        if(downloadInfo1.getDownloadPriority() > downloadInfo2.getDownloadPriority()){
            return -1;
        }else if(downloadInfo1.getDownloadPriority() == downloadInfo2.getDownloadPriority()){

            if(downloadInfo1.getRequestStartTime() > downloadInfo2.getRequestStartTime()){
                return 1;
            }else if(downloadInfo1.getRequestStartTime() == downloadInfo2.getRequestStartTime()){
                return 0;
            }else{
                return -1;
            }
        }else{
            return 1;
        }
    }
}
