/*
 * Adds download progress to Glide. registerComponents swaps Glide's GlideUrl-to-InputStream loader
 * for an OkHttp client whose interceptor wraps each response body, and every read from that body
 * reports the running byte count for the request URL. Reports go to one static registry. The
 * registry looks up a listener by URL string, drops events that stay within the listener's
 * granularity step, and forgets the URL once all bytes have arrived. Callers register a listener
 * for the exact URL string before its body is read.
 */
package com.elsaren.elsaren.fastimage;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.LibraryGlideModule;
import com.facebook.react.modules.network.OkHttpClientProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class FastImageLoader extends LibraryGlideModule {

    private interface InternalProgressListener {
        void onProgress(String url, long bytesRead, long totalBytes);
    }

    private static Interceptor createProgressInterceptor(final InternalProgressListener listener) {
        return new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                // The interceptor proceeds first and only swaps the body. Progress is therefore
                // reported while the caller reads the body, not while the headers arrive, and the
                // key is the full request URL string.
                Response response = chain.proceed(request);
                String url = request.url().toString();
                return response.newBuilder().body(new ProgressResponseBody(url, response.body(), listener)).build();
            }
        };
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final String url;
        private final InternalProgressListener listener;
        private final ResponseBody delegate;
        private BufferedSource bufferedSource;

        ProgressResponseBody(String url, ResponseBody delegate, InternalProgressListener listener) {
            this.url = url;
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() {
            return delegate.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The source is built once and cached, so repeated source calls share one stream and
            // one running total.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(wrapSource(delegate.source()));
            }
            return bufferedSource;
        }

        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // Example for a 1000-byte body read as 400, 400 and 200 bytes and then end of
                    // stream: the reports are 400, 800, 1000 and 1000 out of 1000, with end of
                    // stream snapping the total to the content length.
                    long contentLength = delegate.contentLength();
                    if (bytesRead == -1) { // this source is exhausted
                        totalBytesRead = contentLength;
                    } else {
                        totalBytesRead += bytesRead;
                    }
                    listener.onProgress(url, totalBytesRead, contentLength);
                    return bytesRead;
                }
            };
        }
    }

    // With this we register progress listeners by URL
    private static class ProgressListenerRegistry implements InternalProgressListener {
        /**
         * Keys are URL strings held weakly, so an entry can vanish once nothing else references
         * that key string. lastReportedPercent holds its keys strongly and is emptied only by
         * removeListener. Both are synchronized, since network threads and the UI thread use them
         * at once.
         */
        final private Map<String, ProgressListener> listeners = Collections.synchronizedMap(new WeakHashMap<>());
        final private Map<String, Long> lastReportedPercent = Collections.synchronizedMap(new HashMap<>());

        /**
         * Always dispatches at zero granularity, at zero bytes, and when bytesRead equals
         * totalBytes. Otherwise progress becomes a step index (percent divided by granularity,
         * floored) and is sent only when that index differs from the last one stored for the URL.
         * With 2000 total bytes and granularity 5: 250 bytes gives 12.5 / 5, step 2; 300 bytes
         * gives step 3 and is sent; 310 bytes gives 15.5 / 5, still step 3, and is dropped.
         */
        private boolean shouldDispatch(String url, long bytesRead, long totalBytes, float granularityPercentage) {
            if (granularityPercentage == 0.0f
                    || bytesRead == 0
                    || totalBytes == bytesRead) {
                return true;
            }
            long percent = (long) ((bytesRead * 100.0f / totalBytes) / granularityPercentage);
            Long lastPercent = lastReportedPercent.get(url);
            if (lastPercent != null && percent == lastPercent) {
                return false;
            } else {
                lastReportedPercent.put(url, percent);
                return true;
            }
        }

        @Override
        public void onProgress(String url, long bytesRead, long totalBytes) {
            ProgressListener listener = listeners.get(url);
            if (listener == null) {
                return;
            }
            // Completion removes the entry before dispatch, yet the final event with equal counts
            // still goes out through the local listener reference. Later reads for that URL find
            // no listener.
            if (totalBytes <= bytesRead) {
                removeListener(url);
            }

            if (shouldDispatch(url, bytesRead, totalBytes, listener.getGranularityPercentage())) {
                listener.onProgress(url, bytesRead, totalBytes);
            }
        }

        void addListener(String url, ProgressListener listener) {
            listeners.put(url, listener);
        }

        void removeListener(String url) {
            listeners.remove(url);
            lastReportedPercent.remove(url);
        }
    }

    /**
     * One registry for the whole process, shared by every load that goes through the client built
     * below.
     */
    private static final ProgressListenerRegistry progressRegistry = new ProgressListenerRegistry();

    /**
     * Must run before the body is read for the listener to see every event; a second call for the
     * same URL replaces the first listener.
     */
    static void registerListener(String url, ProgressListener listener) {
        progressRegistry.addListener(url, listener);
    }

    static void unregisterListener(String url) {
        progressRegistry.removeListener(url);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Starts from the client returned by OkHttpClientProvider.getOkHttpClient() and adds the
        // progress interceptor. All downloads share the one static registry.
        OkHttpClient client = OkHttpClientProvider.getOkHttpClient().newBuilder().addInterceptor(createProgressInterceptor(progressRegistry)).build();
        // Replacing the loader sends every GlideUrl fetch to an InputStream through this client,
        // and so through the progress interceptor.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }
}
