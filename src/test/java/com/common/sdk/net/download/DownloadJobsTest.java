package com.common.sdk.net.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.common.sdk.net.TestServer;
import com.common.sdk.net.download.request.model.DownloadInfo;

import java.nio.file.Files;

import org.junit.Test;

public class DownloadJobsTest extends DownloadTestBase {

    @Test
    public void addedItemIsDownloadedWithCallbacks() throws Exception {
        byte[] data = TestServer.bytes(300_000);
        server.serveFile("/app", data, 64 * 1024, 0);
        start();
        DownloadInfo info = info("app");

        builder.addDownloadItem(info);

        waitFor("finished " + info.getKey());
        assertArrayEquals(data, Files.readAllBytes(info.getDownloadFilePath().toPath()));
        assertTrue(callback.events.toString(), callback.events.containsAll(java.util.Arrays.asList(
                "initializationSuccess", "didAdd " + info.getKey(), "willStart " + info.getKey(),
                "didStart " + info.getKey(), "progress " + info.getKey())));
    }
}
