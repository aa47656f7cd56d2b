/*
 * Bridges push notifications to JavaScript. It asks for the notification permission, hands out the
 * Firebase messaging token, reports the url the app was launched with, and turns local broadcasts
 * into JavaScript events. The constructor registers one receiver on the app's
 * LocalBroadcastManager for the "notification" and "notificationTapped" actions. Messages relayed
 * by MyFirebaseMessagingService therefore reach JavaScript as device events with the same names.
 * Permission prompts store a callback under an incrementing request code, and
 * onRequestPermissionsResult runs it.
 */
package com.elsaren.elsaren;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class RCTPushNotificationAndroid extends ReactContextBaseJavaModule implements PermissionListener {

    private ReactApplicationContext context;
    /**
     * Pending permission callbacks keyed by request code, each settling its own promise.
     */
    private final SparseArray<Callback> callbacks;

    /**
     * The same object as context, held as a ReactContext so the receiver can emit events through
     * it.
     */
    private ReactContext mReactContext;
    private NotificationReceiver mLocalBroadcastReceiver;

    public RCTPushNotificationAndroid(ReactApplicationContext context) {
        super(context);
        this.context = context;
        this.callbacks = new SparseArray<Callback>();

        mReactContext = this.context;
        mLocalBroadcastReceiver = new NotificationReceiver();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // One receiver is registered twice, once per action, so onReceive branches on the action.
        broadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter("notification"));
        broadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter("notificationTapped"));
    }

    @Override
    public String getName() {
        return "PushNotificationAndroid";
    }

    public boolean checkPermission(String permission) {
        PermissionAwareActivity activity = (PermissionAwareActivity) this.context.getCurrentActivity();
        // With no activity attached this returns false instead of failing.
        return ((activity != null) && (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED));
    }

    private int requestCode = 0;

    @ReactMethod
    public void requestPermission(final Promise promise) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // When notifications are already enabled, the prompt is skipped and the promise resolves
        // true directly.
        boolean notificationEnabled = notificationManagerCompat.areNotificationsEnabled();

        if (notificationEnabled) {
            promise.resolve(true);
        } else {
            PermissionAwareActivity activity = (PermissionAwareActivity) this.context.getCurrentActivity();
            // With no activity attached nobody can be asked, and the promise is rejected.
            if (activity == null) {
                promise.reject(null, "No activity to ask for the notification permission");
                return;
            }
            // The promise resolves false when the prompt is cancelled (empty results) or denied.
            this.callbacks.put(requestCode, new Callback() {
                @Override
                public void invoke(Object... args) {
                    // args[0] holds the grant results handed over by onRequestPermissionsResult.
                    int[] grantResults = (int[])args[0];

                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        promise.resolve(true);
                    }
                    else {
                        promise.resolve(false);
                    }
                }
            });
            // request permission
            activity.requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    this.requestCode++,
                    this);
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs and removes the callback for this code; returning true tells the activity that no
        // prompt from this module is still waiting.
        this.callbacks.get(requestCode).invoke(grantResults, this.context.getCurrentActivity());
        this.callbacks.remove(requestCode);

        // Return true if the callbacks are done so far.
        return this.callbacks.size() == 0;
    }

    @ReactMethod
    public void getInitialURL(Promise promise) {
        try {
            // The url is read from the extras of the intent that started the activity, so a url
            // placed there reaches JavaScript at startup.
            Activity activity = getCurrentActivity();
            String url = null;

            if(activity != null) {
                Intent intent = activity.getIntent();
                Bundle extras = intent.getExtras();

                if(extras != null)
                    url = extras.getString("url");
            }
            // Resolves null when there is no activity, no extras or no url extra.
            promise.resolve(url);
        } catch (Exception e) {
            promise.reject(new JSApplicationIllegalArgumentException("Could not get the initial URL : " + e.getMessage()));
        }
    }

    /**
     * Converts a local broadcast into a JavaScript device event with the same name, copying its
     * string extras into a map.
     */
    public class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "notification" event carries title, body and url, and any of them may be null
            // because the service forwards whatever the message held.
            if(intent.getAction() == "notification") {
                String title = intent.getStringExtra("title");
                String body = intent.getStringExtra("body");
                String url = intent.getStringExtra("url");

                WritableMap params = new WritableNativeMap();
                params.putString("title", title);
                params.putString("body", body);
                params.putString("url", url);

                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("notification", params);
            }
            else if(intent.getAction() == "notificationTapped") {
                // The "notificationTapped" event forwards just the url extra.
                String url = intent.getStringExtra("url");

                WritableMap params = new WritableNativeMap();
                params.putString("url", url);

                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("notificationTapped", params);
            }
        }
    }

    @ReactMethod
    public void getFCMToken(final Promise promise) {
        try {
            // getToken runs asynchronously; the listener settles the promise once the fetch
            // completes.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    // A failed fetch, for example with no network, rejects the promise.
                    if (!task.isSuccessful()) {
                        promise.reject(null, task.getException());
                        return;
                    }
                    // On success the task's result is the token string.
                    String token = (String) task.getResult();
                    promise.resolve(token);
                }
            });
        } catch (Throwable e) {
            // Catches errors thrown while the fetch is being started and rejects with the error's
            // message text.
            e.printStackTrace();
            promise.reject(null, e.getMessage());
        }
    }
}
