package com.common.sdk.net.connect;

import com.facebook.imagepipeline.core.NativeCodeSetup;
import com.facebook.imagepipeline.memory.MemoryChunkPool;
import com.facebook.imagepipeline.memory.PoolFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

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
}
