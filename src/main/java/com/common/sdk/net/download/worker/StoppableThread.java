/*
 * Thread with a volatile stopRequested flag that requestStop sets before interrupting, so a run
 * loop can exit even when the interrupt status is cleared.
 */
package com.common.sdk.net.download.worker;

/**
 * 抽象停止线程状态
 */
public class StoppableThread extends Thread {
    
    /** 是否停止下载 */
    protected volatile boolean stopRequested = false;
    
    
    /**
     * 请求停止线程
     */
    public void requestStop(){
        this.stopRequested = true;
        interrupt();
    }
    
}
