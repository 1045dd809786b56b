package com.common.sdk.net.connect.cache;

/**
 * A keyed store of responses. An entry's etag and last-modified time let BasicNetwork ask the
 * server whether the stored data is still current.
 */
public interface ResourceCache {

    public static class CacheEntry {
        public byte[] data;
        public String etag;
        /** Milliseconds since the epoch; 0 when unknown. */
        public long lastModified;
    }

    public void setEnabled(String key, boolean enabled);

    public void putEntry(String key, CacheEntry entry);

    public CacheEntry getEntry(String key);

    public void removeEntry(String key);

    public void clear();

    public void flush();
}
