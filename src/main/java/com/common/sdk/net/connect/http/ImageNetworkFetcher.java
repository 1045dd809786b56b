/*
 * Runs each Fresco image fetch as a FutureTask on the supplied executor. The task opens the URI,
 * rejects codes outside 2xx and streams the body to the callback. A hook registered with the
 * producer context cancels the task when the pipeline asks. A flag shared by the hook and done
 * separates the pipeline's own cancel, which reports onCancellation, from any other cancel, which
 * done reports as onFailure.
 */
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
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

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
        // Set before future.cancel is called. FutureTask runs done from inside cancel, so if the
        // flag were set afterwards, a pipeline cancel would also be reported as a failure.
        final AtomicBoolean canceledByPipeline = new AtomicBoolean();
        final FutureTask<Void> future = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(fetchState.getUri().toString()).openConnection();
                    int statusCode = connection.getResponseCode();
                    // Any status below 200 or above 299 is a failure, including any 3xx that
                    // reaches this point.
                    if (statusCode < HttpURLConnection.HTTP_OK || statusCode > 299) {
                        throw new IOException("Image URL " + fetchState.getUri() + " returned HTTP code " + statusCode);
                    }
                    InputStream content = connection.getInputStream();
                    try {
                        // getContentLength is -1 when the server sends no length.
                        callback.onResponse(content, connection.getContentLength());
                    } finally {
                        // The stream is closed even if onResponse throws, and the outer finally
                        // disconnects the connection on every path.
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
        }, null) {
            @Override
            protected void done() {
                // Dropped from the executor's full queue: the fetch fails, so that the image is
                // fetched anew when it is asked again.
                if (isCancelled() && !canceledByPipeline.get()) {
                    callback.onFailure(new CancellationException("Dropped from the full fetch queue"));
                }
            }
        };
        executor.execute(future);
        fetchState.getContext().addCallbacks(new BaseProducerContextCallbacks() {
            @Override
            public void onCancellationRequested() {
                canceledByPipeline.set(true);
                // cancel(false) never interrupts a download that is already running; it returns
                // false once the task has completed, and then no cancellation is reported.
                if (future.cancel(false)) {
                    callback.onCancellation();
                }
            }
        });
    }
}
