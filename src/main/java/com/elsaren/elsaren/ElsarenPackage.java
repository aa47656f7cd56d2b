/*
 * Hands React Native the native modules and view managers listed here. createNativeModules builds
 * a fresh instance of each module class, all sharing the same application context, and
 * createViewManagers builds the three view managers for the map, camera and fast image views. Both
 * methods construct new objects on every call and keep no state of their own.
 */
package com.elsaren.elsaren;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.elsaren.elsaren.camera.RCTCameraViewManager;
import com.elsaren.elsaren.fastimage.FastImageViewManager;
import com.elsaren.elsaren.fastimage.FastImageViewModule;
import com.elsaren.elsaren.keyboard.RNKeyboardModule;
import com.elsaren.elsaren.map_view.RCTNaverMapViewManager;
import com.elsaren.elsaren.map_view.RCTNaverMapViewModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ElsarenPackage implements ReactPackage {

    public ElsarenPackage() {
    }

    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        // Raw list; the modules are added in a fixed order, one instance per class.
        List modules = new ArrayList<>();

        modules.add(new RCTNaverMapViewModule(reactContext));
        modules.add(new RCTInfo(reactContext));
        modules.add(new RCTDimensions(reactContext));
        modules.add(new RCTLocation(reactContext));
        modules.add(new RCTPhotoLibrary(reactContext));
        modules.add(new RCTMailComposer(reactContext));
        modules.add(new RCTMessageComposer(reactContext));
        modules.add(new RCTAppLinkingAndroid(reactContext));
        modules.add(new RCTPushNotificationAndroid(reactContext));
        modules.add(new RCTTextSize(reactContext));
        modules.add(new RNKeyboardModule(reactContext));
        // FastImage
        modules.add(new FastImageViewModule(reactContext));

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, so callers cannot add managers to the result or
        // remove them from it.
        return Arrays.<ViewManager>asList(
                new RCTNaverMapViewManager(reactContext),
                new RCTCameraViewManager(reactContext),
                new FastImageViewManager()
        );
    }
}
