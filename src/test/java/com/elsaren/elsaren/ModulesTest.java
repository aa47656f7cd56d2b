/*
 * Robolectric tests that call the app's native modules the way JavaScript would and check what
 * each one resolves, rejects or starts. Each test builds a fresh Js and takes modules from it by
 * class. Where a method takes a promise, the test passes a Js.Result, then checks that result's
 * fields or the intents Robolectric recorded as started by the activity. The permission tests
 * answer the activity's permission request themselves through onRequestPermissionsResult, because
 * no dialog runs here.
 */
package com.elsaren.elsaren;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModulesTest {
    @Test
    public void packageRegistersTwelveModulesAndThreeViewManagers() {
        Js js = new Js();
        MainApplication app = (MainApplication) js.activity.getApplication();
        // The first package of MainApplication is the one under test. The modules come back as a
        // raw List, so each one is cast to NativeModule before its name is read.
        List modules = app.getPackages().get(0).createNativeModules(js.activity.getReactContext());
        List<ViewManager> managers = app.getPackages().get(0).createViewManagers(js.activity.getReactContext());
        Set<String> names = new HashSet<>();
        for (Object m : modules) names.add(((NativeModule) m).getName());
        Set<String> managerNames = new HashSet<>();
        for (ViewManager m : managers) managerNames.add(m.getName());
        // Comparing the set size with the list size below proves that the twelve modules have
        // twelve distinct names. A duplicate name would shrink the set but not the list.
        assertEquals(12, names.size());
        assertEquals(12, modules.size());
        // Managers are counted only by distinct name, so two managers that share a name would fail
        // this check.
        assertEquals(3, managerNames.size());
        // Both names are looked up among the module names, not the view manager names.
        assertTrue(names.contains("Info") && names.contains("NaverMapViewManager"));
    }

    @Test
    public void infoAnswersIdentifierNameAndAppInfo() {
        Js js = new Js();
        RCTInfo info = js.module(RCTInfo.class);
        Js.Result id = new Js.Result();
        info.get("appIdentifier", id);
        // The expected identifier has a capital E, unlike the package name that the settings
        // intent below uses.
        assertEquals("com.elsaren.Elsaren", id.value);
        Js.Result name = new Js.Result();
        info.get("appDisplayName", name);
        assertEquals("Elsaren", name.value);
        Js.Result appInfo = new Js.Result();
        info.get("appInfo", appInfo);
        ReadableMap map = (ReadableMap) appInfo.value;
        assertEquals("5.2.4", map.getString("version"));
        assertEquals(802, map.getInt("build"));
        assertEquals("android", map.getString("os"));
        // advertisingId must be an empty string. carrierName must be present as a key but hold
        // null, and hasKey is what tells a null value apart from an absent key.
        assertEquals("", map.getString("advertisingId"));
        assertTrue(map.hasKey("carrierName"));
        assertNull(map.getString("carrierName"));
        // The test runs under the default English locale.
        assertEquals("en", map.getString("languageCode"));
    }

    @Test
    public void dimensionsGiveTheNavigationBarHeightFromSystemResources() {
        Js js = new Js();
        android.content.res.Resources res = js.activity.getResources();
        // getIdentifier returns 0 for an unknown name, hence the > 0 checks. The expected height
        // in dp is nonzero only when config_showNavigationBar is true and the dimen exists. For
        // example, a 126 px bar at density 2.625 gives 48.
        int flag = res.getIdentifier("config_showNavigationBar", "bool", "android");
        int dimen = res.getIdentifier("navigation_bar_height", "dimen", "android");
        float expected = flag > 0 && res.getBoolean(flag) && dimen > 0
                ? res.getDimensionPixelSize(dimen) / res.getDisplayMetrics().density : 0f;
        // The 0.001 tolerance absorbs float rounding in the pixel-to-dp division.
        assertEquals(expected, (Float) js.module(RCTDimensions.class).getConstants().get("navigationBarHeight"), 0.001f);
    }

    @Test
    public void textSizeCountsLinesPerTextAtTheSpecsFontAndRejectsWithoutText() {
        Js js = new Js();
        RCTTextSize textSize = js.module(RCTTextSize.class);
        // A single text long enough to wrap at narrow widths, used in every case below.
        String longText = "The quick brown fox jumps over the lazy dog and keeps running far away from here";
        Js.Result wide = new Js.Result();
        // At width 2000 the empty string counts 0 lines and "hi" counts 1. The long text's count
        // here is compared below with its count at width 60.
        textSize.flatLineCounts(Js.map("{\"text\": [\"\", \"hi\", \"" + longText + "\"], \"width\": 2000}"), wide);
        Js.Result narrow = new Js.Result();
        textSize.flatLineCounts(Js.map("{\"text\": [\"" + longText + "\"], \"width\": 60}"), narrow);
        ReadableArray counts = (ReadableArray) wide.value;
        assertEquals(0, counts.getInt(0));
        assertEquals(1, counts.getInt(1));
        // Only relations between counts are checked, not exact values, so the test holds under
        // whatever font metrics the graphics mode gives.
        assertTrue(((ReadableArray) narrow.value).getInt(0) > counts.getInt(2));

        Js.Result small = new Js.Result();
        // At the same width of 300, fontSize 30 must wrap into more lines than fontSize 10. This
        // shows that the font settings in the spec reach the measurement.
        textSize.flatLineCounts(Js.map("{\"text\": [\"" + longText + "\"], \"width\": 300, \"fontSize\": 10, \"fontFamily\": \"serif\"}"), small);
        Js.Result large = new Js.Result();
        textSize.flatLineCounts(Js.map("{\"text\": [\"" + longText + "\"], \"width\": 300, \"fontSize\": 30, \"fontFamily\": \"serif\"}"), large);
        assertTrue(((ReadableArray) large.value).getInt(0) > ((ReadableArray) small.value).getInt(0));

        Js.Result missing = new Js.Result();
        // With no text key, the call must reject with code E_UNKNOWN_ERROR.
        textSize.flatLineCounts(Js.map("{\"width\": 60}"), missing);
        assertEquals("E_UNKNOWN_ERROR", missing.code);
    }

    @Test
    public void messageComposerOpensSmsWithBody() {
        Js js = new Js();
        js.module(RCTMessageComposer.class).composeMessageWithArgs(Js.map("{\"messageText\": \"See you\"}"), new Js.Result());
        Intent intent = shadowOf(js.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intent uses a bare sms: URI with no number and carries the body in the sms_body
        // extra.
        assertEquals("sms:", intent.getDataString());
        assertEquals("See you", intent.getStringExtra("sms_body"));

        Js.Result noHandler = new Js.Result();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the composer has to report failed as the first argument.
        shadowOf(js.activity.getApplication()).checkActivities(true);
        js.module(RCTMessageComposer.class).composeMessageWithArgs(Js.map("{\"messageText\": \"See you\"}"), noHandler);
        assertEquals("failed", noHandler.args[0]);
        // With the activity destroyed, the composer must still answer failed.
        js.controller.pause().stop().destroy();
        Js.Result detached = new Js.Result();
        js.module(RCTMessageComposer.class).composeMessageWithArgs(Js.map("{\"messageText\": \"See you\"}"), detached);
        assertEquals("failed", detached.args[0]);
    }

    @Test
    public void appLinkingOpensSettingsAndUrls() {
        Js js = new Js();
        RCTAppLinkingAndroid linking = js.module(RCTAppLinkingAndroid.class);
        linking.openAppSettings();
        Intent settings = shadowOf(js.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings URI uses the package: scheme followed by the application id.
        assertEquals("package:com.elsaren.elsaren", settings.getDataString());
        linking.openWebUrl("https://example.org/a");
        Intent web = shadowOf(js.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/a", web.getDataString());
    }

    @Test
    public void telPromptCallsAtOnceWhenGranted() {
        Js js = new Js();
        // Because CALL_PHONE is granted up front, no request is made and ACTION_CALL starts at
        // once.
        shadowOf(js.activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        js.module(RCTAppLinkingAndroid.class).telPrompt("0101234");
        Intent call = shadowOf(js.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0101234", call.getDataString());
    }

    @Test
    public void telPromptAsksAndCallsOnlyAfterAGrant() {
        Js js = new Js();
        RCTAppLinkingAndroid linking = js.module(RCTAppLinkingAndroid.class);
        ShadowActivity shadow = shadowOf(js.activity);
        linking.telPrompt("111");
        ShadowActivity.PermissionsRequest denied = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, denied.requestedPermissions[0]);
        // The denial is sent back with the request code the module used, so it reaches the
        // module's own handler. No call intent may follow.
        js.activity.onRequestPermissionsResult(denied.requestCode, denied.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(startedCall(js));

        // Android takes one request at a time, so the granted one is asked in a new launch.
        Js again = new Js();
        again.module(RCTAppLinkingAndroid.class).telPrompt("222");
        ShadowActivity.PermissionsRequest granted = shadowOf(again.activity).getLastRequestedPermission();
        // A grant with the recorded request code lets the pending number be dialled.
        again.activity.onRequestPermissionsResult(granted.requestCode, granted.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = startedCall(again);
        assertNotNull(call);
        assertEquals("tel:222", call.getDataString());
    }

    /**
     * Drains the activity's queue of started intents and returns the first ACTION_CALL, skipping
     * any other intent. Returns null when the queue empties without one.
     */
    private static Intent startedCall(Js js) {
        Intent intent;
        while ((intent = shadowOf(js.activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) return intent;
        }
        return null;
    }
}
