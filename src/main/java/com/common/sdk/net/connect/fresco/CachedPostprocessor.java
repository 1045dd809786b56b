/*
 * Fresco postprocessor that turns a decoded bitmap into a center-cropped image of a fixed target
 * size, scaling it down first when it is larger. The constructors fix the target and build a cache
 * key from the size and URI, which getPostprocessorCacheKey hands out so results for different
 * sizes are cached apart. process does the scaling and cropping.
 */
package com.common.sdk.net.connect.fresco;

import android.graphics.Bitmap;
import android.net.Uri;

import com.android.sohu.sdk.common.toolbox.LogUtils;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;

public class CachedPostprocessor extends BasePostprocessor {

    private static final String TAG = "CachedPostprocessor";

    private CacheKey cacheKey;
    private String url;
    private int targetWidth;
    private int targetHeight;

    public CachedPostprocessor(int w, int h, String url) {
        targetWidth = w;
        targetHeight = h;
        this.url = url;
        // The key mixes the target size with the URI, so the same image requested at two sizes
        // gets two cache entries.
        cacheKey = new PostprocessorCacheKey(w, h, Uri.parse(url));
    }

    public CachedPostprocessor(int w, int h, Uri url) {
        targetWidth = w;
        targetHeight = h;
        this.url = url.toString();
        cacheKey = new PostprocessorCacheKey(w, h, url);
    }

    @Override
    public CloseableReference<Bitmap> process(Bitmap src, PlatformBitmapFactory factory){
        CloseableReference<Bitmap> result = null;
        int w = targetWidth;
        int h = targetHeight;
        try {
            // A missing bitmap or a non-positive target yields null before any division by the
            // target size further down.
            if (src == null || w <= 0 || h <= 0) {
                return null;
            }
            final int srcWidth = src.getWidth();
            final int srcHeight = src.getHeight();
            if (srcWidth == w && srcHeight == h) {
                LogUtils.d(TAG, "request of url " + url + " 's width and height equals goal's width and height, no need to crop");
                return super.process(src, factory);
            }

            // Cross-multiplying compares aspect ratios without floating point; equal ratios need
            // only a scale, and only a downscale.
            if (w * srcHeight == h * srcWidth) {
                if (w < srcWidth) {
                    result = factory.createScaledBitmap(src, w, h, false);
                    LogUtils.d(TAG, "request of url " + url + " was crop to " + w + "*" + h);
                    return result;
                } else{
                    LogUtils.d(TAG, "request of url " + url + " 's width and height is same scale with goal's width and height and goal's width and height is larger, no need to crop");
                    return super.process(src, factory);
                }
            }
            int scaleW = 0;
            int scaleH = 0;
            // The side with the larger scale factor governs, so after scaling the other side still
            // covers the target; a 400x300 source with a 200x200 target is governed by height and
            // scales to 266x200.
            if (w * srcHeight > h * srcWidth) {  //width 的缩放比例大，以width为准
                if (w < srcWidth) {
                    scaleW = w;
                    scaleH = scaleW * srcHeight / srcWidth;
                }
            } else {  //height 的缩放比例大，以height为准
                if (h < srcHeight) {
                    scaleH = h;
                    scaleW = srcWidth * scaleH / srcHeight;
                }
            }
            // Zero sizes mean the source is already no larger than the target on the governing
            // side, so the crop works on the source itself.
            if (scaleW != 0 && scaleH != 0) {
                result = factory.createScaledBitmap(src, scaleW, scaleH, false);
            }
            Bitmap srcBitmap = null;
            if (result != null) {
                srcBitmap = result.get();
            } else {
                srcBitmap = src;
            }
            if (srcBitmap == null) {
                return null;
            }
            int x = 0;
            int y = 0;
            int width = srcBitmap.getWidth();
            int height = srcBitmap.getHeight();

            int newWidth = width;
            int newHeight = height;
            // Trims the longer side to the target ratio and centers the window; the 266x200
            // example keeps width 200 and starts at x 33.
            if(width*h < height*w){
                newHeight = width*h/w;
                y = (height - newHeight)/2;
            }else{
                newWidth = height*w/h;
                x = (width - newWidth) / 2;
            }
            if (newWidth != width || newHeight != height) {
                // The scaled bitmap is only a step; the crop is a new bitmap.
                CloseableReference<Bitmap> scaled = result;
                result = factory.createBitmap(srcBitmap, x, y, newWidth, newHeight);
                // The intermediate scaled reference is released once the cropped bitmap exists.
                CloseableReference.closeSafely(scaled);
                LogUtils.d(TAG, "request of url " + url + " was crop to " + newWidth + "*" + newHeight);
                return result;
            }
            // The scale alone reached the target size.
            if (result != null) {
                return result;
            }
            return super.process(src, factory);
        } catch (OutOfMemoryError e) {
            LogUtils.e(TAG, "getCenterInBitmap OutOfMemoryError :", e);
            return null;
        }
    }


    public CacheKey getPostprocessorCacheKey() {
        return cacheKey;
    }
}
