/*
 * Implements ResourceCache without storing anything: puts, removals, enabling, clear and flush do
 * nothing, and every lookup returns null, so each read misses.
 */
package com.common.sdk.net.connect.cache;

public class NoOpCache implements ResourceCache {

    @Override
    public void setEnabled(String key, boolean enabled) {

    }

    @Override
    public void putEntry(String key, ResourceCache.CacheEntry entry) {

    }

    @Override
    public ResourceCache.CacheEntry getEntry(String key) {
        return null;
    }

    @Override
    public void removeEntry(String key) {

    }

    @Override
    public void clear() {

    }

    @Override
    public void flush() {

    }
}
