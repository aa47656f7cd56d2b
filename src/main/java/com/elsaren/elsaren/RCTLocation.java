/*
 * Gives JavaScript the device's current coordinates through success and error callbacks, with
 * numeric error codes. Code 1 means GPS and network location are both off. Code 2 means the
 * location prompt was denied or dismissed. Code 3 means no activity or permission is available, or
 * the lookup failed. Code 4 means no answer arrived within 8 seconds. getCurrentLocation either
 * fetches at once, reports that location is off, or prompts for permission; the prompt's outcome
 * comes back through onRequestPermissionsResult, which finds the stored callback by request code.
 * requestLocation asks the fused provider for one high-accuracy fix and waits on a separate thread
 * to apply the timeout.
 */
package com.elsaren.elsaren;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.SparseArray;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RCTLocation extends ReactContextBaseJavaModule implements PermissionListener {

    private ReactApplicationContext context;
    /**
     * Pending permission callbacks, each stored under the request code its prompt was issued with.
     */
    private final SparseArray<Callback> callbacks;

    public RCTLocation(ReactApplicationContext context) {
        super(context);
        this.context = context;
        this.callbacks = new SparseArray<Callback>();
    }

    @Override
    public String getName() {
        return "Location";
    }

    public boolean checkPermission(String permission) {
        PermissionAwareActivity activity = (PermissionAwareActivity) this.context.getCurrentActivity();
        // With no activity attached this returns false instead of failing.
        return ((activity != null) && (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Next request code; the post-increment at the prompt keeps each pending callback under its
     * own key.
     */
    private int requestCode = 0;

    // getCurrentLocation permission warpper
    @ReactMethod
    public void getCurrentLocation(Callback successCallback, Callback errorCallback) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as enabled when either the GPS or the network provider is on; with both
        // off, code 1 is reported whatever the permission state.
        boolean isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Either coarse or fine permission is enough to fetch at once.
        if( isLocationEnabled && (this.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || this.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) ) {
            // 권한 존재
            requestLocation(successCallback, errorCallback);
        }
        else if(isLocationEnabled == false) {
            WritableMap error = new WritableNativeMap();
            error.putInt("code", 1);
            errorCallback.invoke(error);
        }
        else {
            // Stored under the current code, which the request call then increments so that the
            // next request gets a new key. With no activity attached nobody can be asked, which is
            // reported like a missing permission at fetch time.
            PermissionAwareActivity activity = (PermissionAwareActivity) this.context.getCurrentActivity();
            if (activity == null) {
                WritableMap error = new WritableNativeMap();
                error.putInt("code", 3);
                errorCallback.invoke(error);
                return;
            }
            this.callbacks.put(this.requestCode, new Callback() {
                @Override
                public void invoke(Object... args) {
                    // args[0] holds the grant results forwarded from onRequestPermissionsResult;
                    // the activity passed as args[1] is not used.
                    int[] grantResults = (int[])args[0];

                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // requestLocation checks the permission again before it fetches.
                        requestLocation(successCallback, errorCallback);
                    }
                    else {
                        WritableMap error = new WritableNativeMap();
                        error.putInt("code", 2);
                        errorCallback.invoke(error);
                    }
                }
            });
            // request permission
            activity.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    this.requestCode++,
                    this);
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs and then removes the callback stored for this code; the return value tells the
        // activity whether this listener has no prompts left.
        this.callbacks.get(requestCode).invoke(grantResults, this.context.getCurrentActivity());
        this.callbacks.remove(requestCode);

        // Return true if the callbacks are done so far.
        return this.callbacks.size() == 0;
    }

    @ReactMethod
    public void openSystemLocationSetting() {
        // 위치 정보창 실행
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK is required because the settings screen is started from the application context
        // rather than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    // Fetches the current location; reports an error code on failure or timeout
    public void requestLocation(final Callback successCallback, final Callback errorCallback) {
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        if( (this.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || this.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) ) {
            // Requests a single high-accuracy fix with no cancellation token; the success listener
            // reports the coordinates together with the string "when_in_use".
            Task<Location> ct = mFusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        // 위치 획득 성공시 콜백(invoke)
                        @Override
                        public void onSuccess(Location location) {
                            // In some rare situations this can be null.
                            if (location != null) {
                                WritableMap res = new WritableNativeMap();
                                res.putDouble("latitude",location.getLatitude());
                                res.putDouble("longitude",location.getLongitude());
                                // When the location is null, neither callback runs, because the
                                // waiting thread below also finishes without an exception.
                                successCallback.invoke(res, "when_in_use");
                            }
                        }
                    });
            // 위치 타임아웃이 적용된 위치 획득기
            new Thread(new Runnable()
            {
                // Tasks.await blocks, so it runs on its own thread and leaves the calling thread
                // free; after 8000 ms without completion it throws TimeoutException and code 4 is
                // sent.
                public void run()
                {
                    try
                    {
                        Tasks.await(ct, 8000, TimeUnit.MILLISECONDS);
                    }
                    catch(ExecutionException e) {
                        WritableMap error = new WritableNativeMap();
                        error.putInt("code", 3);
                        errorCallback.invoke(error);
                    }
                    catch(InterruptedException e) {
                        WritableMap error = new WritableNativeMap();
                        error.putInt("code", 3);
                        errorCallback.invoke(error);
                    }
                    catch(TimeoutException e) {
                        WritableMap error = new WritableNativeMap();
                        error.putInt("code", 4);
                        errorCallback.invoke(error);
                    }
                }
            }).start();
        }

        else {
            // Reached when no activity is attached or neither location permission is granted at
            // fetch time.
            WritableMap error = new WritableNativeMap();
            error.putInt("code", 3);
            errorCallback.invoke(error);
        }
    }
}
