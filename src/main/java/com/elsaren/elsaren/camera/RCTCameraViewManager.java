/*
 * Registers CameraPreviewView with React Native under the name RCTCameraView, creating a new view
 * for each instance and exposing no props.
 */
package com.elsaren.elsaren.camera;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.SimpleViewManager;

public class RCTCameraViewManager extends SimpleViewManager<CameraPreviewView> {

    private final ReactApplicationContext appContext;

    public RCTCameraViewManager(ReactApplicationContext reactContext) {
        appContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript must use this exact string to refer to the view.
        return "RCTCameraView";
    }

    @Override
    protected CameraPreviewView createViewInstance(ThemedReactContext themedReactContext) {
        return new CameraPreviewView(themedReactContext);
    }
}
