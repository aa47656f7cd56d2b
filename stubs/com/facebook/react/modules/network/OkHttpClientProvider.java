// Stand-in for React Native's OkHttpClientProvider: the app's shared OkHttp client.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public final class OkHttpClientProvider {
    private static OkHttpClient client;

    private OkHttpClientProvider() {
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            // A default client here; React Native's own client has no timeouts and carries a
            // cookie jar.
            client = new OkHttpClient();
        }
        return client;
    }
}
