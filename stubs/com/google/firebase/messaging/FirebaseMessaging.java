// Stand-in for Firebase's FirebaseMessaging: with no push server here it issues the
// installation's token once, while a network is connected, and keeps it in the app's preferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** For the application of this process. */
    public static FirebaseMessaging getInstance() {
        // Builds a new object on each call, unlike Firebase's singleton, but every instance reads
        // the same stored token.
        return new FirebaseMessaging(android.app.ActivityThread.currentApplication());
    }

    /** Issuing a new token needs the network, as it does from Firebase's servers. */
    public Task<String> getToken() {
        SharedPreferences preferences = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                return Tasks.forException(new IOException("No network to issue a token"));
            }
            // Made on the device from two random UUIDs and never registered with any server.
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
