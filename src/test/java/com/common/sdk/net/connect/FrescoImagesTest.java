/*
 * Tests loading of Fresco images through ImageRequestManager against a local TestServer, and the
 * CachedPostprocessor that scales and crops them. setUp initiates the request layer and serves a
 * 40x20 PNG and GIF built by image(), plus a 404 path. Each test starts requests in one of two
 * ways: into drawees from shownView(), whose size shownSize() reads back, or with a subscriber
 * through fetch(). The tests then check the server's hit counts. process() runs the postprocessor
 * directly with a bitmap factory that records every bitmap it makes.
 */
package com.common.sdk.net.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.common.sdk.net.TestServer;
import com.common.sdk.net.connect.fresco.CachedPostprocessor;
import com.common.sdk.net.connect.fresco.PostprocessorCacheKey;
import com.common.sdk.net.connect.http.ImageRequestManager;
import com.common.sdk.net.connect.http.RequestManagerEx;
import com.facebook.common.logging.FLog;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ForwardingDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Fresco images through ImageRequestManager, fetched by ImageNetworkFetcher from a local server
 * that serves a 40x20 PNG and GIF, red on the left half and blue on the right.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrescoShadows.ShadowPoolFactory.class, FrescoShadows.ShadowNativeCodeSetup.class,
        FrescoShadows.ShadowInBitmapFactory.class})
public class FrescoImagesTest {
    // This singleton is shared by every test and taken when the test object is built, which is
    // before setUp calls initiate.
    private final ImageRequestManager images = ImageRequestManager.getInstance();
    private TestServer server;

    // Encodes a width x height RGB image in the given ImageIO format, split into a red left half
    // and a blue right half.
    public static byte[] image(String format, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The split is at width / 2, so for width 40 columns 0 to 19 are red and 20 to 39
                // are blue; with an odd width such as 41, columns 0 to 19 are red and 20 to 40 are
                // blue.
                image.setRGB(x, y, x < width / 2 ? Color.RED.getRGB() : Color.BLUE.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    @Before
    public void setUp() throws IOException {
        // Runs first in every test, before any request is started, so the request layer has the
        // Robolectric application.
        RequestManagerEx.initiate(RuntimeEnvironment.getApplication());
        server = new TestServer();
        // Both images are encoded once per test, and each handler captures its array, so every hit
        // returns the same bytes.
        byte[] png = image("png", 40, 20);
        byte[] gif = image("gif", 40, 20);
        server.handle("/img.png", exchange -> TestServer.respond(exchange, 200, "image/png", png));
        server.handle("/img.gif", exchange -> TestServer.respond(exchange, 200, "image/gif", gif));
        // The empty 404 is what drives fetch() into its failure branch.
        server.handle("/missing.png", exchange -> TestServer.respond(exchange, 404, "text/plain", new byte[0]));
    }

    @After
    public void tearDown() {
        // Each test gets a new server from setUp, so per-path counts start at zero.
        server.close();
    }

    /** A drawee in a shown Activity window, so that Fresco attaches its controller. */
    private SimpleDraweeView shownView() {
        // setup() takes the Activity through create, start and resume, giving it a window the
        // drawee can attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleDraweeView view = new SimpleDraweeView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(100, 100));
        // Marks the window's view root as visible by calling dispatchAppVisibility on the root
        // view's parent through reflection.
        ReflectionHelpers.callInstanceMethod(view.getRootView().getParent(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Runs the callbacks posted to the main looper by attaching and showing, so the drawee is
        // attached before a request starts.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** The size of the image a drawee shows, once it shows one. */
    private static String shownSize(SimpleDraweeView view) {
        // Blocks until the hierarchy holds a final image, so the drawable read below is the loaded
        // image and not a placeholder.
        TestServer.waitFor("an image in the drawee", () -> view.getHierarchy().hasImage());
        // The top-level drawable is cast to ForwardingDrawable so the intrinsic size is read from
        // the image drawable it wraps.
        ForwardingDrawable root = (ForwardingDrawable) view.getTopLevelDrawable();
        return root.getDrawable().getIntrinsicWidth() + "x" + root.getDrawable().getIntrinsicHeight();
    }

    @Test
    public void draweeRequestsShowTheImageCroppedToTheAskedSize() {
        // Each view gets its own Activity, so the six requests do not share a drawee.
        SimpleDraweeView[] views = new SimpleDraweeView[6];
        for (int i = 0; i < views.length; i++) {
            views[i] = shownView();
        }
        // Without a size the full 40x20 is expected; with a size, the postprocessor's result is
        // expected.
        images.startImageRequest(views[0], server.url("/img.png"));
        images.startImageRequest(views[1], server.url("/img.png"), 10, 10);
        images.startImageRequest(views[2], Uri.parse(server.url("/img.png")), 20, 20);
        images.startProgressiveRequest(views[3], server.url("/img.png"));
        images.startProgressiveRequest(views[4], server.url("/img.png"), 10, 20);
        images.startGifRequest(views[5], server.url("/img.gif"));

        assertEquals("40x20", shownSize(views[0]));
        // From 40x20 to 10x10: scaled by 10/20 = 0.5 to 20x10, then cropped to a width of 10.
        assertEquals("10x10", shownSize(views[1]));
        assertEquals("20x20", shownSize(views[2]));
        assertEquals("40x20", shownSize(views[3]));
        assertEquals("10x20", shownSize(views[4]));
        assertEquals("40x20", shownSize(views[5]));
        // Only checks that each file was fetched at least once; the number of fetches for the
        // repeated PNG URL is not asserted.
        assertTrue(server.count("/img.png") > 0 && server.count("/img.gif") > 0);
    }

    @Test
    public void noCacheRequestsAskTheServerEachTime() {
        SimpleDraweeView first = shownView();
        SimpleDraweeView second = shownView();

        images.startImageRequestNoCache(first, server.url("/img.png"));
        // The short pause separates the two no-cache starts.
        TestServer.sleep(5);
        images.startImageRequestNoCache(second, server.url("/img.png"));

        assertEquals("40x20", shownSize(first));
        assertEquals("40x20", shownSize(second));
        // Two hits under the ?t= form show that neither no-cache request was answered from a
        // cache.
        assertEquals(2, server.count("/img.png?t="));
    }

    // Returns the decoded Bitmap on success or the failure's Throwable, polling until one of them
    // is set.
    private Object fetch(String path) {
        AtomicReference<Object> result = new AtomicReference<>();
        images.startImageRequest(server.url(path), new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> source) {
                // Intermediate results also reach onNewResultImpl; only the finished one is
                // stored.
                if (source.isFinished()) {
                    result.set(((CloseableBitmap) source.getResult().get()).getUnderlyingBitmap());
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> source) {
                result.set(source.getFailureCause());
            }
        });
        TestServer.waitFor("the image at " + path, () -> result.get() != null);
        return result.get();
    }

    @Test
    public void subscriberGetsTheBitmapOrTheFailure() {
        Bitmap bitmap = (Bitmap) fetch("/img.png");
        assertEquals(40, bitmap.getWidth());
        // Pixel (0,0) is in the red half and (39,19) is in the blue half, per image().
        assertEquals(Color.RED.getRGB(), bitmap.getPixel(0, 0));
        assertEquals(Color.BLUE.getRGB(), bitmap.getPixel(39, 19));

        assertTrue(fetch("/missing.png") instanceof Throwable);
    }

    @Test
    public void imagesAskedAllAtOnceEndAndDroppedOnesLoadWhenAskedAgain() throws IOException {
        byte[] png = image("png", 40, 20);
        CountDownLatch gate = new CountDownLatch(1);
        // The server holds each /many response until the gate is opened.
        server.handleAfter("/many", gate, "image/png", png);
        Map<String, String> ends = new ConcurrentHashMap<>();
        // Each path differs by its query, so the 30 requests are 30 separate fetches.
        for (int i = 0; i < 30; i++) {
            String path = "/many?" + i;
            images.startImageRequest(server.url(path), new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                @Override
                protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> source) {
                    ends.put(path, "image");
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> source) {
                    ends.put(path, "failure");
                }
            });
        }

        // Exactly 8 of the 30 must end while no response has been sent.
        TestServer.waitFor("the fetches dropped by the full queue", () -> ends.size() == 8);
        gate.countDown();
        TestServer.waitFor("every image", () -> ends.size() == 30);
        // The 8 that ended before the gate opened can only be failures, so findFirst always finds
        // a path here.
        String dropped = ends.keySet().stream().filter(path -> !ends.get(path).equals("image")).findFirst().get();
        // Asking again for a dropped path loads it, so the drop is not remembered as a failure.
        assertTrue(fetch(dropped) instanceof Bitmap);
    }

    @Test
    public void prefetchedImagesComeFromTheBitmapCache() {
        String url = server.url("/img.png");
        // A cache-only request returns null for an image not yet in the bitmap memory cache.
        assertNull(images.startImageRequestCacheOnly(url));

        images.prefetchToBitmapCache(url);

        TestServer.waitFor("the prefetch", () -> images.isInBitmapMemoryCache(url));
        Bitmap cached = images.startImageRequestCacheOnly(url);
        assertEquals(40, cached.getWidth());
        // One hit: the prefetch fetched the image, and neither cache-only lookup went to the
        // network.
        assertEquals(1, server.count("/img.png"));
        Fresco.getImagePipeline().clearMemoryCaches();
        // Clearing the memory caches must leave the returned bitmap unrecycled.
        assertFalse("the caller's bitmap outlives the cache entry", cached.isRecycled());
    }

    @Test
    public void setDebugSwitchesFrescoLogging() {
        ImageRequestManager.setDebug(true);
        assertEquals(FLog.VERBOSE, FLog.getMinimumLoggingLevel());
        ImageRequestManager.setDebug(false);
        assertEquals(FLog.ASSERT, FLog.getMinimumLoggingLevel());
    }

    /** Processes a source of the given size; every bitmap made on the way but the result is closed. */
    private static String process(int width, int height, int srcWidth, int srcHeight) {
        // The pipeline's factory makes the real bitmaps; the wrapper only records each one.
        PlatformBitmapFactory pool = ImagePipelineFactory.getInstance().getPlatformBitmapFactory();
        List<CloseableReference<Bitmap>> made = new ArrayList<>();
        PlatformBitmapFactory factory = new PlatformBitmapFactory() {
            @Override
            public CloseableReference<Bitmap> createBitmapInternal(int w, int h, Bitmap.Config config) {
                CloseableReference<Bitmap> bitmap = pool.createBitmapInternal(w, h, config);
                made.add(bitmap);
                return bitmap;
            }
        };
        // A source width of 0 stands for a null source.
        Bitmap src = srcWidth == 0 ? null : Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        // The URL only feeds the postprocessor's cache key.
        CloseableReference<Bitmap> result = new CachedPostprocessor(width, height, "http://127.0.0.1:1/a").process(src, factory);
        for (CloseableReference<Bitmap> bitmap : made) {
            // Each recorded bitmap must be valid exactly when it is the result, so every
            // intermediate bitmap must already be closed.
            assertEquals("only the result stays open", bitmap == result, bitmap.isValid());
        }
        return result == null ? null : result.get().getWidth() + "x" + result.get().getHeight();
    }

    @Test
    public void postprocessorScalesAndCropsAndKeysBySize() {
        assertEquals("the same size", "40x20", process(40, 20, 40, 20));
        assertEquals("the same shape, smaller", "20x10", process(20, 10, 40, 20));
        assertEquals("the same shape, larger: never enlarged", "40x20", process(80, 40, 40, 20));
        // 40x20 is scaled by 10/20 = 0.5 to 20x10, then cropped from 20 to 10 wide.
        assertEquals("wider source: scaled to the height, then cropped", "10x10", process(10, 10, 40, 20));
        assertEquals("taller source", "10x10", process(10, 10, 20, 40));
        // The target 30x60 is larger than the source, so nothing is scaled up: the 40x20 source is
        // cropped to the target's 1:2 shape, 20 high and 20 x 30 / 60 = 10 wide.
        assertEquals("smaller source: cropped only", "10x20", process(30, 60, 40, 20));
        // Scaling 201x200 by 100/200 = 0.5 gives 100x100 without a crop.
        assertEquals("the scale alone reaches the size", "100x100", process(100, 100, 201, 200));
        // Scaling 150x151 by 75/150 = 0.5 already gives 75x75.
        assertEquals("75x75", process(75, 75, 150, 151));
        // Scaling 203x200 by 0.5 leaves a width over 100, which is then cropped to 100.
        assertEquals("scaled, then cropped with no offset", "100x100", process(100, 100, 203, 200));
        // A zero target width and a null source both give no result.
        assertNull(process(0, 10, 40, 20));
        assertNull(process(10, 10, 0, 0));

        Uri uri = Uri.parse("http://127.0.0.1:1/a");
        PostprocessorCacheKey key = new PostprocessorCacheKey(10, 20, uri);
        // Keys are equal by width, height and URI, even when the Uri objects are different
        // instances.
        assertEquals(key, new PostprocessorCacheKey(10, 20, Uri.parse("http://127.0.0.1:1/a")));
        assertEquals(key.hashCode(), new PostprocessorCacheKey(10, 20, uri).hashCode());
        // Swapping width and height gives a different key.
        assertNotEquals(key, new PostprocessorCacheKey(20, 10, uri));
        assertNotEquals(key, new PostprocessorCacheKey(10, 20, Uri.parse("http://127.0.0.1:1/b")));
        assertTrue(key.containsUri(uri));
        // The postprocessor's own key is built from the same width, height and URI.
        assertEquals(key, new CachedPostprocessor(10, 20, uri).getPostprocessorCacheKey());
        assertEquals("http://127.0.0.1:1/a", key.getUriString());
    }
}
