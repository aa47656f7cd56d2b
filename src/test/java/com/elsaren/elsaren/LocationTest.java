/*
 * Exercises RCTLocation's getCurrentLocation and openSystemLocationSetting through the Js harness
 * under Robolectric. Each test builds a fresh app, sets up the shadow location manager and
 * permissions, and calls the module with Js.Result callbacks. It then checks which callback
 * settles and with which error code: 1 with providers off, 2 on a denied permission, 3 after the
 * activity is destroyed, and 4 when no fix arrives in time.
 */
package com.elsaren.elsaren;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static ShadowLocationManager providers(Js js, boolean enabled) {
        ShadowLocationManager lm = shadowOf((LocationManager) js.activity.getSystemService(Context.LOCATION_SERVICE));
        // Location stays enabled overall; only the GPS and network providers are switched, so
        // false means providers off rather than location disabled.
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
        return lm;
    }

    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void currentLocationReachesTheSuccessCallback() {
        Js js = new Js();
        // The fix is simulated and permission granted before the call, so no prompt is involved.
        providers(js, true).simulateLocation(at(37.5, 127.0));
        shadowOf(js.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Js.Result success = new Js.Result();
        js.module(RCTLocation.class).getCurrentLocation(success, new Js.Result());
        // Success may arrive through posted work, so the test runs the looper for up to 5 seconds.
        assertTrue(Js.await(() -> success.settled, 5000));
        ReadableMap position = (ReadableMap) success.args[0];
        assertEquals(37.5, position.getDouble("latitude"), 1e-9);
        assertEquals(127.0, position.getDouble("longitude"), 1e-9);
        // The second success argument is the permission level string reported with the position.
        assertEquals("when_in_use", success.args[1]);
    }

    @Test
    public void servicesOffGiveCodeOneWithoutAPrompt() {
        Js js = new Js();
        providers(js, false);
        Js.Result error = new Js.Result();
        js.module(RCTLocation.class).getCurrentLocation(new Js.Result(), error);
        // Checked right after the call with no idling, so this error comes synchronously, and no
        // permission request is made.
        assertEquals(1, ((ReadableMap) error.args[0]).getInt("code"));
        assertNull(shadowOf(js.activity).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionIsAskedForAndADenialGivesCodeTwo() {
        Js js = new Js();
        providers(js, true);
        Js.Result error = new Js.Result();
        js.module(RCTLocation.class).getCurrentLocation(new Js.Result(), error);
        // Without a grant the module asks the activity for fine location, and Robolectric records
        // that request.
        ShadowActivity.PermissionsRequest request = shadowOf(js.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Passing the denial back through the activity's permission result is what reaches the
        // module's waiting request.
        js.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(2, ((ReadableMap) error.args[0]).getInt("code"));

        // With the activity destroyed, a new call fails at once with code 3.
        js.controller.pause().stop().destroy();
        Js.Result detached = new Js.Result();
        js.module(RCTLocation.class).getCurrentLocation(new Js.Result(), detached);
        assertEquals(3, ((ReadableMap) detached.args[0]).getInt("code"));
    }

    @Test
    public void aGrantGoesOnToTheLocation() {
        Js js = new Js();
        providers(js, true).simulateLocation(at(35.1, 129.0));
        Js.Result success = new Js.Result();
        js.module(RCTLocation.class).getCurrentLocation(success, new Js.Result());
        ShadowActivity.PermissionsRequest request = shadowOf(js.activity).getLastRequestedPermission();
        // Permission is granted on the application before the result is delivered, so any check
        // the module makes after the grant also passes.
        shadowOf(js.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        js.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Js.await(() -> success.settled, 5000));
        assertEquals(35.1, ((ReadableMap) success.args[0]).getDouble("latitude"), 1e-9);
    }

    @Test
    public void noLocationWithinTheWaitGivesCodeFour() {
        Js js = new Js();
        providers(js, true);
        // No fix is simulated, so only the module's own time limit can settle the error; the
        // 12-second wait leaves room for it.
        shadowOf(js.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Js.Result error = new Js.Result();
        js.module(RCTLocation.class).getCurrentLocation(new Js.Result(), error);
        assertTrue(Js.await(() -> error.settled, 12000));
        assertEquals(4, ((ReadableMap) error.args[0]).getInt("code"));
    }

    @Test
    public void systemLocationSettingsOpenAsANewTask() {
        Js js = new Js();
        js.module(RCTLocation.class).openSystemLocationSetting();
        // The started intent is read back from the application's shadow.
        Intent intent = shadowOf(js.activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, intent.getAction());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
