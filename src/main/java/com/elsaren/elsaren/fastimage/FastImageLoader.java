package com.elsaren.elsaren.fastimage;

import X6.B_2;
import X6.D_2;
import X6.E_2;
import X6.v_2;
import X6.x_2;
import X6.z_2;

import android.content.Context;

import com.bumptech.glide.j_2;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import n7.A_2;
import n7.i_2;
import n7.n_2;

/**
 * Glide module that swaps in an OkHttp-backed network loader whose responses report download
 * progress per URL.
 */
public class FastImageLoader extends U0.c_2 {

    private interface InternalProgressListener {
        void onProgress(String url, long bytesRead, long totalBytes);
    }

    private static v_2 createProgressInterceptor(final InternalProgressListener listener) {
        return new v_2() {
            @Override
            public D_2 a(v_2.a_2 chain) {
                // Only the response body is wrapped; the request passes through unchanged. The
                // registry key is the request URL string, so listeners must be registered under
                // exactly that string.
                B_2 request = chain.k();
                D_2 response = chain.a(request);
                String url = request.l().toString();
                return response.m0().b(new ProgressResponseBody(url, response.a(), listener)).c();
            }
        };
    }

    private static class ProgressResponseBody extends E_2 {
        private final String url;
        private final InternalProgressListener listener;
        private final E_2 delegate;
        private n7.e_2 bufferedSource;

        ProgressResponseBody(String url, E_2 delegate, InternalProgressListener listener) {
            this.url = url;
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public x_2 E() {
            return delegate.E();
        }

        @Override
        public long A() {
            return delegate.A();
        }

        @Override
        public n7.e_2 G() {
            if (bufferedSource == null) {
                // The source is wrapped once and cached, so every caller shares one byte counter.
                // Wrapping it again would restart the count at zero.
                bufferedSource = n_2.d(wrapSource(delegate.G()));
            }
            return bufferedSource;
        }

        private A_2 wrapSource(A_2 source) {
            return new i_2(source) {
                long totalBytesRead = 0L;

                @Override
                public long N(n7.c_2 sink, long byteCount) {
                    long bytesRead = super.N(sink, byteCount);
                    long contentLength = delegate.A();
                    // On end of stream the total is forced to contentLength, so the last event
                    // reports completion. With an unknown length (-1), totalBytes <= bytesRead
                    // holds from the first chunk.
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
         * that key string. lastReportedPercent is a plain map and is emptied only by
         * removeListener.
         */
        final private Map<String, ProgressListener> listeners = new WeakHashMap<>();
        final private Map<String, Long> lastReportedPercent = new HashMap<>();

        private boolean shouldDispatch(String url, long bytesRead, long totalBytes, float granularityPercentage) {
            // The first chunk, the final chunk and a granularity of 0 always dispatch. Otherwise
            // progress is bucketed: with granularity 5, 230 of 1000 bytes gives 23 / 5, truncated
            // to 4, and an event goes out only when the bucket differs from the last one sent.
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
            // The entry is removed before dispatch, so the final event still reaches the listener
            // fetched above, while later calls for this URL find nothing.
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

    private static final ProgressListenerRegistry progressRegistry = new ProgressListenerRegistry();

    static void registerListener(String url, ProgressListener listener) {
        progressRegistry.addListener(url, listener);
    }

    static void unregisterListener(String url) {
        progressRegistry.removeListener(url);
    }

    @Override
    public void a(Context context, com.bumptech.glide.c_2 glide, j_2 registry) {
        // Starts from the client returned by h_2.f() and adds the progress interceptor. All
        // downloads share the one static registry.
        z_2 client = com.facebook.react.modules.network.h_2.f().B().a(createProgressInterceptor(progressRegistry)).c();
        registry.r(K0.g_2.class, InputStream.class, new com.bumptech.glide.integration.okhttp3.b_2.a_2(client));
    }
}
