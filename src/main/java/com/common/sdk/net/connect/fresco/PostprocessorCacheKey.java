/*
 * Identifies a post-processed image in Fresco's cache by URI plus target width and height: equals
 * and hashCode use all three fields, while containsUri and getUriString look at the URI alone, so
 * URI-based lookups match every size of the same image.
 */
package com.common.sdk.net.connect.fresco;

import android.net.Uri;

import com.facebook.cache.common.CacheKey;

/**
 * Cache key of a post-processed image: the same URI at another size is another entry.
 */
public class PostprocessorCacheKey implements CacheKey {

    private final int width;
    private final int height;
    private final Uri uri;

    public PostprocessorCacheKey(int width, int height, Uri uri) {
        this.width = width;
        this.height = height;
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PostprocessorCacheKey)) {
            return false;
        }
        PostprocessorCacheKey other = (PostprocessorCacheKey) o;
        // The uri is not checked for null in the constructor, so a key built with a null uri
        // throws here and in hashCode.
        return width == other.width && height == other.height && uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        // Folds the fields in with the usual 31 multiplier, so keys that are equal by equals
        // always get equal hashes.
        return (uri.hashCode() * 31 + width) * 31 + height;
    }

    @Override
    public boolean containsUri(Uri uri) {
        return this.uri.equals(uri);
    }

    @Override
    public String getUriString() {
        return uri.toString();
    }

    @Override
    public boolean isResourceIdForDebugging() {
        return false;
    }

    @Override
    public String toString() {
        return "#W" + width + "#H" + height + uri;
    }
}
