// Stand-in for React Native's OkHttpClientProvider: the app's shared OkHttp client.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public final class h_2 {
    private static OkHttpClient client;

    private h_2() {
    }

    public static synchronized OkHttpClient f() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
