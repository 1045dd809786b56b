package com.common.sdk.net.connect.http.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 内存重用工具
 */
public class ByteArrayPool {
    /** The buffers sorted in the order they were last used. */
    private List<byte[]> recentBuffers = new LinkedList<byte[]>();

    /** allowed total buffer size */
    private final int sizeLimit;
    
    /**
     * Orders by length so that sortedBuffers can be binary searched. Lengths are non-negative, so
     * the subtraction cannot overflow.
     */
    protected static final Comparator<byte[]> SIZE_COMPARATOR = new Comparator<byte[]>() {
        public int compare(byte[] lhs, byte[] rhs) {
            return lhs.length - rhs.length;
        }
    };
    
    /**
     * @see #SIZE_COMPARATOR
     */
    private List<byte[]> sortedBuffers = new ArrayList<byte[]>(64);
    
    /** The cached buffer size */
    private int currentSize = 0;
    
    public ByteArrayPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }
    /**
     * 获取新的byte数组
     * @param len minimum length of the buffer
     * @return a cached buffer of at least len bytes, or a new one
     */
    public synchronized byte[] getBuf(int len) {
        // Takes the smallest pooled buffer of at least len bytes, so the array may be longer than
        // asked for. Callers must go by len, not buf.length. When nothing matches, a fresh array
        // is made and is not counted in currentSize.
        for (int i = 0; i < sortedBuffers.size(); i++) {
            byte[] buf = sortedBuffers.get(i);
            if (buf.length >= len) {
                currentSize -= buf.length;
                sortedBuffers.remove(i);
                recentBuffers.remove(buf);
                return buf;
            }
        }
        return new byte[len];
    }

    /**
     * 将buf返回到缓存链表直到超过sizeLimit
     * @param buf buffer to return to the pool
     */
    public synchronized void returnBuf(byte[] buf) {
        // A buffer larger than the whole limit is dropped rather than pooled.
        if (buf == null || buf.length > sizeLimit) {
            return;
        }
        recentBuffers.add(buf);
        // Inserts at the binarySearch position, or at the insertion point -pos-1, to keep
        // sortedBuffers ordered by size.
        int pos = Collections.binarySearch(sortedBuffers, buf, SIZE_COMPARATOR);
        if (pos < 0) {
            pos = -pos - 1;
        }
        sortedBuffers.add(pos, buf);
        currentSize += buf.length;
        trimToSize();
    }

    private synchronized void trimToSize() {
        // Evicts the least recently returned buffers first until the total fits sizeLimit.
        while (currentSize > sizeLimit) {
            byte[] buf = recentBuffers.remove(0);
            sortedBuffers.remove(buf);
            currentSize -= buf.length;
        }
    }
}
