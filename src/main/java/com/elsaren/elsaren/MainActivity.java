/*
 * Hosts the React Native app and passes the url extra of any intent delivered to the running
 * activity on as a local notificationTapped broadcast.
 */
package com.elsaren.elsaren;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
    /** A notification tap on the running app: its url goes to RCTPushNotificationAndroid's receiver. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launch one.
        setIntent(intent);
        String url = intent.getStringExtra("url");
        if (url != null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("notificationTapped").putExtra("url", url));
        }
    }
}
