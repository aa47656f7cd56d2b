/*
 * Robolectric tests of push handling: messages delivered to the messaging service, taps on a
 * notification while the activity runs, the notification permission request, the launch URL and
 * the FCM token. Each test builds a Js, acts, and calls Js.idle before it reads events or results,
 * so posted work has run first.
 */
package com.elsaren.elsaren;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Builds and starts the service with the message intent (flags 0, start id 1). It then idles
     * so that any event the service posts is in place before the test reads it.
     */
    private static void deliver(Intent message) {
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        Js.idle();
    }

    @Test
    public void aMessageWithANotificationArrivesAsAnEvent() {
        Js js = new Js();
        // The gcm.notification.* extras form the notification part of a raw messaging intent,
        // while url is a plain data extra.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "New post")
                .putExtra("gcm.notification.body", "Someone wrote")
                .putExtra("url", "elsaren://post/1"));
        ReadableMap event = js.event("notification");
        assertEquals("New post", event.getString("title"));
        assertEquals("Someone wrote", event.getString("body"));
        assertEquals("elsaren://post/1", event.getString("url"));

        // A message with only a url and no notification fields must not add a second notification
        // event.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("url", "elsaren://data"));
        assertEquals(1, js.count("notification"));
    }

    @Test
    public void aTapOnTheRunningAppArrivesWithItsUrl() {
        Js js = new Js();
        // newIntent delivers an intent to the activity while it is already running. The url extra
        // must come out as one notificationTapped event.
        js.controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("url", "elsaren://tap"));
        Js.idle();
        assertEquals(1, js.count("notificationTapped"));
        assertEquals("elsaren://tap", js.event("notificationTapped").getString("url"));

        // An intent without a url extra must not add a tap event.
        js.controller.newIntent(new Intent(Intent.ACTION_MAIN));
        Js.idle();
        assertEquals(1, js.count("notificationTapped"));
    }

    @Test
    public void requestPermissionResolvesTrueWhenEnabled() {
        Js js = new Js();
        Js.Result result = new Js.Result();
        // With notifications enabled, the promise resolves true and nothing is asked.
        js.module(RCTPushNotificationAndroid.class).requestPermission(result);
        assertEquals(true, result.value);
    }

    /**
     * Disables notifications, calls requestPermission and checks that POST_NOTIFICATIONS was
     * requested. It then answers with the given grant results and returns what the promise settled
     * with.
     */
    private static Object answer(int[] grants) {
        Js js = new Js();
        shadowOf((NotificationManager) js.activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        Js.Result result = new Js.Result();
        js.module(RCTPushNotificationAndroid.class).requestPermission(result);
        ShadowActivity.PermissionsRequest request = shadowOf(js.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        js.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        return result.value;
    }

    @Test
    public void requestPermissionAsksWhenDisabled() {
        assertEquals(true, answer(new int[]{PackageManager.PERMISSION_GRANTED}));
        assertEquals(false, answer(new int[]{PackageManager.PERMISSION_DENIED}));
        // An empty grant array, which Android gives for a cancelled request, must count as not
        // granted.
        assertEquals(false, answer(new int[0]));

        Js js = new Js();
        shadowOf((NotificationManager) js.activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // With the activity destroyed and notifications off, the request must still settle, with
        // null.
        js.controller.pause().stop().destroy();
        Js.Result detached = new Js.Result();
        js.module(RCTPushNotificationAndroid.class).requestPermission(detached);
        assertTrue(detached.settled);
        assertNull(detached.value);
    }

    @Test
    public void initialUrlIsTheLaunchIntentsExtra() {
        // The url extra of the launch intent is the initial URL. A launch without one must settle
        // with null rather than stay pending.
        Js js = new Js(new Intent(Intent.ACTION_MAIN).putExtra("url", "elsaren://start"));
        Js.Result url = new Js.Result();
        js.module(RCTPushNotificationAndroid.class).getInitialURL(url);
        assertEquals("elsaren://start", url.value);

        Js plain = new Js();
        Js.Result none = new Js.Result();
        plain.module(RCTPushNotificationAndroid.class).getInitialURL(none);
        assertTrue(none.settled);
        assertNull(none.value);
    }

    @Test
    public void fcmTokenIsTheInstallationsToken() {
        Js js = new Js();
        ConnectivityManager connectivity = (ConnectivityManager) js.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes the token request run offline. It must still settle,
        // with null, and the network is restored afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Js.Result offline = new Js.Result();
        js.module(RCTPushNotificationAndroid.class).getFCMToken(offline);
        Js.idle();
        assertTrue(offline.settled);
        assertNull(offline.value);
        shadowOf(connectivity).setActiveNetworkInfo(network);

        Js.Result first = new Js.Result();
        Js.Result second = new Js.Result();
        // Two requests made back to back must both resolve to the same token, a string longer than
        // 20 characters.
        js.module(RCTPushNotificationAndroid.class).getFCMToken(first);
        js.module(RCTPushNotificationAndroid.class).getFCMToken(second);
        Js.idle();
        assertNotNull(first.value);
        assertTrue(((String) first.value).length() > 20);
        assertEquals(first.value, second.value);
    }
}
