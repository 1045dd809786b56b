package com.common.sdk.net.connect.http;

import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.ProducerContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Fresco's network fetcher: downloads each image with HttpURLConnection on the given executor.
 */
public class ImageNetworkFetcher extends BaseNetworkFetcher<FetchState> {

    private final ThreadPoolExecutor executor;

    public ImageNetworkFetcher(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    @Override
    public FetchState createFetchState(Consumer<EncodedImage> consumer, ProducerContext context) {
        return new FetchState(consumer, context);
    }

    @Override
    public void fetch(final FetchState fetchState, final Callback callback) {
        final Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(fetchState.getUri().toString()).openConnection();
                    int statusCode = connection.getResponseCode();
                    if (statusCode < 200 || statusCode > 299) {
                        throw new IOException("Image URL " + fetchState.getUri() + " returned HTTP code " + statusCode);
                    }
                    InputStream content = connection.getInputStream();
                    try {
                        callback.onResponse(content, connection.getContentLength());
                    } finally {
                        content.close();
                    }
                } catch (IOException e) {
                    callback.onFailure(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
        fetchState.getContext().addCallbacks(new BaseProducerContextCallbacks() {
            @Override
            public void onCancellationRequested() {
                if (future.cancel(false)) {
                    callback.onCancellation();
                }
            }
        });
    }
}
