/*
 * Receives Firebase Cloud Messaging pushes and relays each one that carries a notification payload
 * as an in-process broadcast with action "notification". The receiver that
 * RCTPushNotificationAndroid registers turns that broadcast into a JavaScript event.
 */
package com.elsaren.elsaren;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        RemoteMessage.Notification notification = message.getNotification();
        // Data-only messages have no notification part and are dropped here without a broadcast.
        if (notification != null) {
            String title = notification.getTitle();
            String body = notification.getBody();

            // The url comes from the data payload, not the notification, and is null when the
            // sender set no url key.
            String url = (String) message.getData().get("url");

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

            Intent intent = new Intent("notification");
            intent.putExtra("title", title);
            intent.putExtra("body", body);
            intent.putExtra("url", url);

            lbm.sendBroadcast(intent);
        }
    }
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Logs that a refresh happened; the token itself is not stored or sent from this method.
        Log.e("NEW_TOKEN", "token refreshed");
    }
}
