/*
 * Registers a React Native view manager that creates PlaceMapView instances and carries JS props
 * in and native events out. For each mounted view, the bridge calls createViewInstance, which
 * hands the view this manager and the shared NaverMapOptions so the view can later call pushEvent.
 * Each @ReactProp setter passes its value straight to one view method. Events reach JS by view id
 * through RCTEventEmitter, and only under the names declared in the direct-event map.
 */
package com.elsaren.elsaren.map_view;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.naver.maps.map.NaverMapOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Exposed to JS as "RCTNaverMapView". Each prop is forwarded to the PlaceMapView, and all setter
 * calls that take a force flag pass false as their second argument.
 */
public class RCTNaverMapViewManager extends SimpleViewManager<PlaceMapView> {
    /**
     * Created once in the constructor and handed to every view this manager creates, so all
     * instances receive the same options object.
     */
    protected NaverMapOptions naverMapOptions;
    /**
     * Application-wide context given to each view alongside the per-view themed context.
     */
    private final ReactApplicationContext appContext;

    @Override
    protected PlaceMapView createViewInstance(ThemedReactContext themedReactContext) {
        // Passing this manager lets the view emit events back through pushEvent.
        return new PlaceMapView(themedReactContext, appContext, this, naverMapOptions);
    }

    /**
     * The event is addressed by the view's React tag from getId(); name must be a key exported
     * below for a JS prop to receive it.
     */
    void pushEvent(ThemedReactContext context, View view, String name, WritableMap data) {
        context.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), name, data);
    }

    public RCTNaverMapViewManager(ReactApplicationContext appContext) {
        this.appContext = appContext;
        this.naverMapOptions = new NaverMapOptions();
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each native event name maps to a JS prop of the same name through registrationName;
        // direct events go only to the emitting view and do not bubble.
        Map map = new HashMap<>();
        map.put("onMapReady", MapBuilder.of("registrationName", "onMapReady"));
        map.put("onPinnedPlacesLoaded", MapBuilder.of("registrationName", "onPinnedPlacesLoaded"));
        map.put("onVisiblePinnedPlacesChanged", MapBuilder.of("registrationName", "onVisiblePinnedPlacesChanged"));
        map.put("onUserPinTapped", MapBuilder.of("registrationName", "onUserPinTapped"));
        map.put("onSearchPinTapped", MapBuilder.of("registrationName", "onSearchPinTapped"));
        map.put("onPostPinTapped", MapBuilder.of("registrationName", "onPostPinTapped"));
        map.put("onSpaceTapped", MapBuilder.of("registrationName", "onSpaceTapped"));
        map.put("onCoordinateTapped", MapBuilder.of("registrationName", "onCoordinateTapped"));
        map.put("onCoordinateWillChange", MapBuilder.of("registrationName", "onCoordinateWillChange"));
        map.put("onCoordinateChange", MapBuilder.of("registrationName", "onCoordinateChange"));
        map.put("onCoordinateChangeComplete", MapBuilder.of("registrationName", "onCoordinateChangeComplete"));
        return map;
    }

    @Override
    public String getName() {
        // JS must look up the native component by exactly this string.
        return "RCTNaverMapView";
    }

    @ReactProp(name = "initialCenterCoordinate")
    public void setInitialCenterCoordinate(PlaceMapView view, ReadableMap coord) {
        view.setInitialCenter(coord, false);
    }

    /**
     * When JS removes this prop, React calls the setter with the default 0 rather than skipping
     * the call.
     */
    @ReactProp(name = "initialZoomLevel", defaultFloat = 0)
    public void setInitialZoomLevel(PlaceMapView view, float zoom) {
        view.setInitialZoom(zoom, false);
    }

    /**
     * JS prop keys and view method names differ, so "user" reaches setMapFilters; keep this table
     * in mind when renaming either side.
     */
    @ReactProp(name = "user")
    public void setUser(PlaceMapView view, ReadableMap user) {
        view.setMapFilters(user, false);
    }

    @ReactProp(name = "device")
    public void setDevice(PlaceMapView view, ReadableMap device) {
        view.setPinnedPlacesOptions(device, false);
    }

    @ReactProp(name = "previewPins")
    public void setPreviewPins(final PlaceMapView view, final ReadableArray pins) {
        view.setUserPins(pins, false);
    }

    /**
     * Object-typed props such as this array arrive as null when the prop is removed from JS.
     */
    @ReactProp(name = "spaces")
    public void setSpaces(PlaceMapView view, ReadableArray spaces) {
        view.setCustomPins(spaces, false);
    }

    @ReactProp(name = "showsUserLocation", defaultBoolean = false)
    public void setShowsUserLocation(PlaceMapView view, boolean shows) {
        view.setLocationOverlayVisible(shows, false);
    }

    /**
     * Unlike most setters here, the two tracking toggles take no force flag.
     */
    @ReactProp(name = "tracksUser", defaultBoolean = false)
    public void setTracksUser(PlaceMapView view, boolean tracks) {
        view.setTracksUser(tracks);
    }

    @ReactProp(name = "tracksUserHeading", defaultBoolean = false)
    public void setTracksUserHeading(PlaceMapView view, boolean tracksUserHeading) {
        view.setTracksUserHeading(tracksUserHeading);
    }

    @ReactProp(name = "loadPinnedPlaces", defaultBoolean = false)
    public void setLoadPinnedPlaces(PlaceMapView view, boolean load) {
        view.setShowUserPin(load, false);
    }

    /**
     * The mode string goes through unchecked and is null when the prop is cleared, since String
     * props have no default.
     */
    @ReactProp(name = "mode")
    public void setMode(PlaceMapView view, String mode) {
        view.setPlacesMode(mode, false);
    }
}
