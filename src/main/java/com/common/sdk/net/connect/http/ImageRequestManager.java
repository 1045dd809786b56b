/*
 * Sets up Fresco's image pipeline and wraps the common ways of loading an image. initialize has to
 * run once before any other call, since every method reaches Fresco's global builders or pipeline;
 * it installs an ImageNetworkFetcher on a two-thread pool, a logging listener, ARGB_8888 bitmaps
 * and a 100 MB disk cache. The singleton from getInstance keeps no state of its own: each start
 * method normalizes the URL, builds a Fresco request or controller and attaches it to a
 * DraweeView, while the other methods query the memory cache, prefetch, or hand a decoded image to
 * a subscriber.
 */
package com.common.sdk.net.connect.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.sohu.sdk.common.toolbox.StringUtils;
import com.common.sdk.net.connect.fresco.CachedPostprocessor;
import com.common.sdk.net.connect.fresco.CustomRequestLoggingListener;
import com.common.sdk.net.connect.http.center.tools.CacheUtils;
import com.common.sdk.net.connect.http.util.BoundedBlockingQueue;
import com.common.sdk.net.connect.interfaces.EvictionListener;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.logging.FLog;
import com.facebook.common.references.CloseableReference;
import com.facebook.common.util.ByteConstants;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageRequestManager {
    private static final int QUEUE_CAPACITY = 20;
    private static final int CORE_POOL_SIZE = 2;
    private static final int MAX_POOL_SIZE = 2;

    private static ImageRequestManager instance;

    private ImageRequestManager() {
    }

    public static void initialize(Context context) {
        Set<RequestListener> requestListeners = new HashSet<>();
        requestListeners.add(new CustomRequestLoggingListener());

        // Core and maximum size are both 2, so at most two downloads run at once, and the zero
        // keep-alive has no effect. Up to 20 more wait in the queue, newest first; a full queue
        // drops its oldest fetch and cancels it, which ImageNetworkFetcher reports as a failure.
        BoundedBlockingQueue<Runnable> queue = new BoundedBlockingQueue<>(QUEUE_CAPACITY, new EvictionListener<Runnable>() {
            @Override
            public void onEvicted(Runnable element) {
                ((Future<?>) element).cancel(false);
            }
        });
        ThreadPoolExecutor downloadExecutorService = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 0, TimeUnit.SECONDS, queue);
        // Network loads made by the pipeline go through this fetcher and so through the pool
        // above.
        ImageNetworkFetcher networkFetcher = new ImageNetworkFetcher(downloadExecutorService);
        // 缓存diskCacheConfig create
        final DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryName(CacheUtils.getImageCacheName())
                .setBaseDirectoryPath(CacheUtils.getRootCacheDir())
                .setMaxCacheSize(100 * ByteConstants.MB)
                .build();

        // ARGB_8888 uses 4 bytes per pixel, so a 1000x1000 bitmap takes about 4 MB of memory; the
        // disk cache holds up to 100 MB under the directory named by CacheUtils.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                .setNetworkFetcher(networkFetcher)
                .setRequestListeners(requestListeners)
                .setBitmapsConfig(Bitmap.Config.ARGB_8888)
                .setMainDiskCacheConfig(diskCacheConfig)
                .build();//一旦被初始化,对应一个线程池并行下载图片


        // From here on, Fresco's static builders and pipeline use the config built above.
        Fresco.initialize(context, config);
    }

    /**
     * ASSERT suppresses all Fresco log output below assert level; VERBOSE lets everything through.
     */
    public static void setDebug(boolean debug) {
        if (debug) {
            FLog.setMinimumLoggingLevel(FLog.VERBOSE);
        } else {
            FLog.setMinimumLoggingLevel(FLog.ASSERT);
        }
    }

    /**
     * Lazily created; the instance has no fields, so every call acts on Fresco's shared state.
     */
    public static ImageRequestManager getInstance() {
        if (instance == null) {
            synchronized (ImageRequestManager.class) {
                if (instance == null) {
                    instance = new ImageRequestManager();
                }
            }
        }
        return instance;
    }

    // 下发图片请求到加载队列
    public void startImageRequest(DraweeView draweeView, String url) {
        Uri uri = Uri.parse(normalizeUrl(url));
        startImageRequest(draweeView, uri);
    }

    // 下发图片请求到加载队列,使用CachedPostprocessor按宽高处理图片
    public void startImageRequest(DraweeView draweeView, Uri uri, int width, int height) {
        // Auto-rotation at render time turns the image according to its EXIF orientation.
        Postprocessor postprocessor = new CachedPostprocessor(width, height, uri);
        com.facebook.imagepipeline.request.ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setPostprocessor(postprocessor).setRotationOptions(RotationOptions.autoRotateAtRenderTime()).build();

        // Passing the view's current controller lets Fresco reuse it instead of starting from
        // scratch.
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(draweeView.getController())
                .build();
        draweeView.setController(controller);
    }

    public void startImageRequest(DraweeView draweeView, String url, int width, int height) {
        Uri uri = Uri.parse(normalizeUrl(url));
        startImageRequest(draweeView, uri, width, height);
    }

    /**
     * A null controller leaves the view's current image untouched.
     */
    public void startImageRequest(DraweeView draweeView, DraweeController controller) {
        if (controller == null) {
            return;
        }
        draweeView.setController(controller);
    }

    public void startImageRequest(DraweeView draweeView, Uri uri) {
        if (uri == null) {
            return;
        }
        // A plain controller with no postprocessor, no progressive rendering and no reuse of the
        // old controller.
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).build();
        startImageRequest(draweeView, controller);
    }

    public void startProgressiveRequest(DraweeView draweeView, String url) {
        String normalUrl = normalizeUrl(url);
        Uri uri = Uri.parse(normalUrl);
        // Progressive rendering lets a progressive JPEG show coarser passes while the rest is
        // still arriving.
        com.facebook.imagepipeline.request.ImageRequest request =
                ImageRequestBuilder.newBuilderWithSource(uri)
                        .setProgressiveRenderingEnabled(true)
                        .setRotationOptions(RotationOptions.autoRotateAtRenderTime())
                        .build();

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(draweeView.getController())
                .build();
        startImageRequest(draweeView, controller);
    }


    public void startProgressiveRequest(DraweeView draweeView, String url, int width, int height) {
        String normalUrl = normalizeUrl(url);
        Uri uri = Uri.parse(normalUrl);
        // Here the postprocessor is given the normalized URL string rather than the Uri.
        Postprocessor postprocessor = new CachedPostprocessor(width, height, normalUrl);
        com.facebook.imagepipeline.request.ImageRequest request =
                ImageRequestBuilder.newBuilderWithSource(uri)
                        .setProgressiveRenderingEnabled(true)
                        .setPostprocessor(postprocessor)
                        .setRotationOptions(RotationOptions.autoRotateAtRenderTime())
                        .build();

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(draweeView.getController())
                .build();
        startImageRequest(draweeView, controller);
    }

    public void startGifRequest(DraweeView draweeView, String url) {
        Uri uri = Uri.parse(normalizeUrl(url));
        startGifRequest(draweeView, uri);
    }

    public void startGifRequest(DraweeView draweeView, Uri uri) {
        if (uri == null) {
            return;
        }
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true);
        startImageRequest(draweeView, builder.build());
    }

    public void startImageRequestNoCache(DraweeView draweeView, String url) {
        String normalUrl = normalizeUrl(url);
        final long timestamp = System.currentTimeMillis();
        final String timeUrl;
        if (normalUrl.contains("?")) {
            timeUrl = normalUrl + "&t=" + timestamp;
        } else {
            timeUrl = normalUrl + "?t=" + timestamp;
        }
        startImageRequest(draweeView, timeUrl);
    }


    /**
     * Looks only in the decoded bitmap memory cache and never fetches from disk or network.
     * Returns a copy that the caller owns, or null on a miss or for a non-bitmap image such as an
     * animation.
     */
    public Bitmap startImageRequestCacheOnly(String url) {
        Uri uri = Uri.parse(normalizeUrl(url));

        com.facebook.imagepipeline.request.ImageRequest request =
                ImageRequestBuilder.newBuilderWithSource(uri)
                        .setRotationOptions(RotationOptions.autoRotateAtRenderTime())
                        .build();
        // Queries only the bitmap memory cache, and the result is read once without waiting.
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchImageFromBitmapCache(request, null);

        CloseableReference<CloseableImage> imageReference = null;
        try {
            imageReference = dataSource.getResult();
            if (imageReference != null) {
                CloseableImage image = imageReference.get();
                if (image != null && image instanceof CloseableBitmap) {
                    CloseableBitmap closeableStaticBitmap = (CloseableBitmap) image;
                    Bitmap bitmap = closeableStaticBitmap.getUnderlyingBitmap();
                    if (bitmap != null) {
                        // A copy: the cached bitmap goes back to the pool once the cache lets it go.
                        return bitmap.copy(bitmap.getConfig(), false);
                    }
                }
            }
        } finally {
            // Runs after any copy is made, so the cache reference is released whether the method
            // returns a copy, returns null or throws.
            dataSource.close();
            CloseableReference.closeSafely(imageReference);
        }
        return null;
    }

    public boolean isInBitmapMemoryCache(String url) {
        String normalUrl = normalizeUrl(url);
        Uri uri = Uri.parse(normalUrl);
        // Checks only decoded bitmaps in memory, so an image cached only on disk reports false.
        return Fresco.getImagePipeline().isInBitmapMemoryCache(uri);
    }

    public void prefetchToBitmapCache(String url) {
        String normalUrl = normalizeUrl(url);
        com.facebook.imagepipeline.request.ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(normalUrl))
                .setRotationOptions(RotationOptions.autoRotateAtRenderTime())
                .build();
        // Loads and decodes into memory without a view; the returned data source is not kept, so
        // this call cannot cancel or observe it.
        Fresco.getImagePipeline().prefetchToBitmapCache(request, null);
    }

    public void startImageRequest(String url, DataSubscriber<CloseableReference<CloseableImage>> subscriber) {
        Uri uri = Uri.parse(normalizeUrl(url));
        com.facebook.imagepipeline.request.ImageRequest request =
                ImageRequestBuilder.newBuilderWithSource(uri)
                        .setRotationOptions(RotationOptions.autoRotateAtRenderTime())
                        .build();
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, null);
        // The subscriber's callbacks run on the UI thread.
        dataSource.subscribe(subscriber, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Null or blank input such as "  " becomes an empty string, so Uri.parse always receives a
     * non-null value.
     */
    private String normalizeUrl(String url) {
        if (StringUtils.isBlank(url)) {
            url = "";
        }
        return url;
    }
}
