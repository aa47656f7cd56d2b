/*
 * Exposes to JavaScript, under the name AppLinking, actions that leave the app: opening this app's
 * system details page, viewing a URL and placing a phone call. The call path checks CALL_PHONE
 * first. If it is missing, a callback is stored under a fresh request code and the system prompt
 * is shown. onRequestPermissionsResult later runs that callback and removes it by code, and the
 * call starts only when the permission was granted.
 */
package com.elsaren.elsaren;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.SparseArray;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

public class RCTAppLinkingAndroid extends ReactContextBaseJavaModule implements PermissionListener {

    private ReactApplicationContext context;
    /**
     * Pending permission callbacks, keyed by the request code passed to requestPermissions.
     */
    private final SparseArray<Callback> callbacks;

    public RCTAppLinkingAndroid(ReactApplicationContext context) {
        super(context);
        this.context = context;
        this.callbacks = new SparseArray<Callback>();
    }

    @Override
    public String getName() {
        return "AppLinking";
    }

    @ReactMethod
    public void openAppSettings() {
        // 어플리케이션 정보창 실행
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI naming this app's package selects this app's details page in system
        // settings.
        Uri uri = Uri.fromParts("package", this.context.getPackageName(), null);
        intent.setData(uri);
        this.context.getCurrentActivity().startActivity(intent);
    }

    @ReactMethod
    public void openWebUrl(String url) {
        // ACTION_VIEW lets the system choose a handler for the URL's scheme, so an http link opens
        // in a browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        this.context.getCurrentActivity().startActivity(intent);
    }

    public boolean checkPermission(String permission) {
        return (((PermissionAwareActivity) this.context.getCurrentActivity()).checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Post-incremented at each prompt, so concurrent prompts get distinct keys 0, 1, 2 and so on.
     */
    private int requestCode = 0;

    @ReactMethod
    public void telPrompt(String phoneNumber) {
        // ACTION_CALL dials at once instead of showing the dialer, which is why CALL_PHONE is
        // checked before it is started.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));


        if (checkPermission(Manifest.permission.CALL_PHONE)) {
            this.context.getCurrentActivity().startActivity(callIntent);
        } else {
            PermissionAwareActivity activity = (PermissionAwareActivity) this.context.getCurrentActivity();
            this.callbacks.put(this.requestCode, new Callback() {
                @Override
                public void invoke(Object... args) {
                    // args[0] is the grant array forwarded by onRequestPermissionsResult; its
                    // first entry is used because a single permission is requested.
                    int[] grantResults = (int[]) args[0];

                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        RCTAppLinkingAndroid.this.context.getCurrentActivity().startActivity(callIntent);
                    }
                }
            });
            // request permission
            activity.requestPermissions(
                    new String[]{Manifest.permission.CALL_PHONE},
                    this.requestCode++,
                    this);
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs the callback saved under this code and then removes it, so the map holds just the
        // prompts still waiting.
        this.callbacks.get(requestCode).invoke(grantResults, this.context.getCurrentActivity());
        this.callbacks.remove(requestCode);

        // Return true if the callbacks are done so far.
        return this.callbacks.size() == 0;
    }
}
