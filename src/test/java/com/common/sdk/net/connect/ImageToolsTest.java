/*
 * Tests image loading against a local TestServer under Robolectric, with Fresco's native setup and
 * pool factory shadowed. PNG requests go through RequestManagerEx with an ImageParser and an
 * ImageCacheListener, come back cropped to the size asked for, and a repeat is served from the
 * bitmap file cache. The other tests cover which image requests the CacheRequestQueue reports as
 * pending, thumbnails from VideoThumbnailNetwork, SohuImageView's display calls, and oldest-first
 * trimming of the image cache directory. setUp builds a fresh server with /img.png answered at
 * once and /slow.png answered only after slowGate opens. Free storage is faked through
 * ShadowStatFs, so a test that depends on cache space calls freeSpace first.
 */
package com.common.sdk.net.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.common.sdk.net.TestServer;
import com.common.sdk.net.connect.http.CacheRequestQueue;
import com.common.sdk.net.connect.http.DaylilyRequest;
import com.common.sdk.net.connect.http.ImageRequest;
import com.common.sdk.net.connect.http.NetworkResponseEx;
import com.common.sdk.net.connect.http.RequestManagerEx;
import com.common.sdk.net.connect.http.VideoThumbnailNetwork;
import com.common.sdk.net.connect.http.center.SohuImageView;
import com.common.sdk.net.connect.http.center.tools.CacheUtils;
import com.common.sdk.net.connect.http.util.HttpClientHolder;
import com.common.sdk.net.connect.interfaces.impl.ImageCacheListener;
import com.common.sdk.net.connect.interfaces.impl.ImageParser;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Images through the data queue and the image file cache, video thumbnails and SohuImageView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrescoShadows.ShadowPoolFactory.class, FrescoShadows.ShadowNativeCodeSetup.class})
public class ImageToolsTest {
    // The number of ShadowStatFs blocks in one megabyte, used to turn megabyte counts into the
    // block counts that registerStats takes.
    private static final int MB_BLOCKS = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;

    // JUnit makes a new test instance for each test, so each test gets its own manager and its own
    // private dataRequests list.
    private final RequestManagerEx manager = new RequestManagerEx();
    // A single-count latch: /slow.png holds its response until this reaches zero, either inside a
    // test or in tearDown.
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private TestServer server;

    @Before
    public void setUp() throws IOException {
        // The manager is initiated with the application before any request is built or sent.
        RequestManagerEx.initiate(RuntimeEnvironment.getApplication());
        server = new TestServer();
        // A 40x20 PNG, served for both routes; the crop test below checks its pixel colours at the
        // centre.
        byte[] png = FrescoImagesTest.image("png", 40, 20);
        server.handle("/img.png", exchange -> TestServer.respond(exchange, 200, "image/png", png));
        server.handleAfter("/slow.png", slowGate, "image/png", png);
    }

    @After
    public void tearDown() {
        // Opening the gate before the server closes lets any request still held on /slow.png
        // finish.
        slowGate.countDown();
        server.close();
    }

    private static void freeSpace(int megabytes) {
        // Registers a 1000 MB external store with the given megabytes free and available. For
        // example, freeSpace(10) gives 1000*MB_BLOCKS total blocks and 10*MB_BLOCKS free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000 * MB_BLOCKS, megabytes * MB_BLOCKS, megabytes * MB_BLOCKS);
    }

    // Starts one image request with a parser and a cache listener for cachePath, then polls until
    // the result has an outcome. With a null path, a repeat request is still a cache hit, as the
    // first test shows.
    private DataRequestTest.Result sendImage(ImageRequest request, String cachePath) {
        DataRequestTest.Result result = new DataRequestTest.Result();
        manager.startDataRequestAsync(request, result, new ImageParser(request), new ImageCacheListener(cachePath));
        TestServer.waitFor("the image", () -> result.outcome != null);
        return result;
    }

    @Test
    public void imageRequestsAreCroppedAndServedFromTheBitmapFileCache() {
        freeSpace(500);
        String url = server.url("/img.png");
        DataRequestTest.Result open = new DataRequestTest.Result();
        // A data request to /slow.png stays in flight while the image requests run. After the gate
        // opens it must succeed, and the manager's dataRequests list must then be empty.
        manager.startDataRequestAsync(new DaylilyRequest(server.url("/slow.png"), DaylilyRequest.Method.GET), open, null);

        // A 10x10 crop is asked of the 40x20 image. Pixels x=4 and x=5 on row 5 differ in colour,
        // which places the crop at the image's middle.
        DataRequestTest.Result first = sendImage(RequestManagerEx.buildRequest(url, 10, 10), null);
        Bitmap bitmap = (Bitmap) first.data;
        assertEquals(10, bitmap.getWidth());
        assertEquals(10, bitmap.getHeight());
        assertEquals("the middle of the image", Color.RED.getRGB(), bitmap.getPixel(4, 5));
        assertEquals(Color.BLUE.getRGB(), bitmap.getPixel(5, 5));
        // The first fetch comes from the network, not from the cache.
        assertFalse(first.isCache);
        slowGate.countDown();
        TestServer.waitFor("the open data request", () -> open.outcome != null);
        assertEquals("success", open.outcome);
        // dataRequests is private, so it is read by reflection.
        assertTrue("the manager tracks neither", ReflectionHelpers.<List<?>>getField(manager, "dataRequests").isEmpty());

        // The same URL at the same size is answered from the cache; the server still counts only
        // one hit on /img.png.
        DataRequestTest.Result second = sendImage(RequestManagerEx.buildRequest(url, 10, 10), null);
        assertTrue(second.isCache);
        assertEquals(10, ((Bitmap) second.data).getWidth());
        assertEquals(1, server.count("/img.png"));

        // With its own cache path, the listener writes the file there, and a second request naming
        // that path is a cache hit.
        File path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "own/img.png");
        sendImage(RequestManagerEx.buildRequest(url, 20, 20), path.getPath());
        assertTrue(path.exists());
        assertTrue(sendImage(RequestManagerEx.buildRequest(url, 20, 20), path.getPath()).isCache);
    }

    @Test
    public void queuedAndRunningImageRequestsArePending() {
        List<DataRequestTest.Result> results = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each URL differs by its query, so the three requests count as separate requests to
            // the server.
            ImageRequest request = RequestManagerEx.buildRequest(server.url("/slow.png?" + i), 10, 10);
            DataRequestTest.Result result = new DataRequestTest.Result();
            manager.startDataRequestAsync(request, result, new ImageParser(request));
            results.add(result);
            if (i == 1) {
                // Waiting until two requests reach the server means two are running and the third,
                // sent next, can only be queued.
                TestServer.waitFor("both dispatchers at the server", () -> server.count("/slow.png") == 2);
            }
        }
        // The shared queue behind the manager, taken from HttpClientHolder.
        CacheRequestQueue queue = HttpClientHolder.getClient();

        // isPending is given a new ImageRequest object with the same URL and still reports true,
        // both for a running request and for a queued one.
        assertTrue("running", queue.isPending(new ImageRequest(server.url("/slow.png?0"))));
        assertTrue("queued", queue.isPending(new ImageRequest(server.url("/slow.png?2"))));
        assertFalse(queue.isPending(new ImageRequest(server.url("/other.png"))));
        slowGate.countDown();
        for (DataRequestTest.Result result : results) {
            TestServer.waitFor("the image", () -> result.outcome != null);
        }
        // Once every result is in, the request that was queued is no longer pending.
        assertFalse(queue.isPending(new ImageRequest(server.url("/slow.png?2"))));
    }

    @Test
    public void videoThumbnailIsTheParsedData() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        assertTrue(video.createNewFile());
        // The shadow retriever stands in for the device's decoder: a 64x64 clip of one second,
        // whose middle frame is the one ThumbnailUtils asks for.
        Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(source, 500_000, frame);

        // The request's URL is a local file path. The thumbnail comes back as parsed data, and no
        // raw bytes are returned.
        NetworkResponseEx response = new VideoThumbnailNetwork().performRequest(new DaylilyRequest(video.getAbsolutePath(), DaylilyRequest.Method.GET));

        assertEquals(64, ((Bitmap) response.getParsedData()).getWidth());
        assertNull(response.data);
        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        assertTrue(text.createNewFile());
        // An empty text file gives no metadata to the retriever, so no thumbnail is parsed.
        assertNull(new VideoThumbnailNetwork().performRequest(new DaylilyRequest(text.getAbsolutePath(), DaylilyRequest.Method.GET)).getParsedData());
    }

    @Test
    public void sohuImageViewShowsBitmapsAndKeepsTheCurrentOneForNull() {
        SohuImageView view = new SohuImageView(RuntimeEnvironment.getApplication());
        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        view.setDisplayImage(first);
        assertSame(first, ((BitmapDrawable) view.getDrawable()).getBitmap());
        // A null bitmap leaves the current drawable in place.
        view.setDisplayImage(null);
        assertSame(first, ((BitmapDrawable) view.getDrawable()).getBitmap());

        // The animated setter shows the new bitmap through a TransitionDrawable.
        view.setDisplayImageInAnimation(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(view.getDrawable() instanceof TransitionDrawable);
    }

    private static File cacheFile(String name, long length, long modified) throws IOException {
        // Creates the file in the image cache directory. setLength makes it the given size without
        // writing data, and the try block closes the file before the modification time is set.
        File file = new File(CacheUtils.getImageCacheDir(), name);
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            data.setLength(length);
        }
        // The modified times are small, distinct values (1000, 2000, 3000, 4000), so the trim
        // order below follows them.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void imageCacheIsTrimmedOldestFirstWhenFullOrShortOfSpace() throws IOException {
        // A cache key maps to a file placed directly inside the image cache directory.
        assertEquals(CacheUtils.getImageCacheDir(), CacheUtils.getImageFileForKey("http://127.0.0.1:1/a").getParentFile());
        freeSpace(500);
        File small = cacheFile("small", 1000, 1000);
        // 1000 bytes cached with 500 MB free: nothing is removed.
        CacheUtils.removeCacheIfNoSpaceLeft();
        assertTrue("neither full nor short of space", small.exists());

        // Each of the two files is 60 << 20 = 62,914,560 bytes, about 120 MB together. The trim
        // removes small (time 1000) and oldest (time 2000) and keeps newest (time 3000).
        File oldest = cacheFile("oldest", 60L << 20, 2000);
        File newest = cacheFile("newest", 60L << 20, 3000);
        CacheUtils.removeCacheIfNoSpaceLeft();
        assertFalse(small.exists() || oldest.exists());
        assertTrue(newest.exists());

        // With only 10 MB free the cache is short of space. newest (60 MB, time 3000) is removed,
        // while the later 1000-byte newer (time 4000) stays.
        freeSpace(10);
        File newer = cacheFile("newer", 1000, 4000);
        CacheUtils.removeCacheIfNoSpaceLeft();
        assertFalse(newest.exists());
        assertTrue(newer.exists());
    }
}
