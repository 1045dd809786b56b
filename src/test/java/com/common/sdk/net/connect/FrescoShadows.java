package com.common.sdk.net.connect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.facebook.imagepipeline.core.NativeCodeSetup;
import com.facebook.imagepipeline.memory.MemoryChunkPool;
import com.facebook.imagepipeline.memory.PoolFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.InputStream;

/**
 * Lets Fresco run on the JVM: its native memory pool and native code need Android .so files, so
 * the Java buffer pool and the Java code paths stand in for them.
 */
public class FrescoShadows {

    @Implements(PoolFactory.class)
    public static class ShadowPoolFactory {
        @RealObject
        private PoolFactory realFactory;

        @Implementation
        public MemoryChunkPool getNativeMemoryChunkPool() {
            return realFactory.getBufferMemoryChunkPool();
        }
    }

    @Implements(NativeCodeSetup.class)
    public static class ShadowNativeCodeSetup {
        @Implementation
        public static boolean getUseNativeCode() {
            return false;
        }
    }

    /**
     * Decodes into Options.inBitmap as the platform does: Fresco's decoder insists on getting its
     * pooled bitmap back.
     */
    @Implements(BitmapFactory.class)
    public static class ShadowInBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeStream(InputStream stream, Rect outPadding, BitmapFactory.Options options) {
            Bitmap decoded = ShadowBitmapFactory.decodeStream(stream, outPadding, options);
            if (decoded == null || options == null || options.inBitmap == null) {
                return decoded;
            }
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            int[] pixels = new int[width * height];
            decoded.getPixels(pixels, 0, width, 0, 0, width, height);
            options.inBitmap.reconfigure(width, height, decoded.getConfig());
            options.inBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return options.inBitmap;
        }
    }
}
