package com.elsaren.elsaren.map_view;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.naver.maps.map.NaverMapOptions;

import java.util.HashMap;
import java.util.Map;

import props.ViewProp;

/**
 * Exposed to JS as "RCTNaverMapView". Each prop is forwarded to the PlaceMapView, and all setter
 * calls that take a force flag pass false as their second argument.
 */
public class RCTNaverMapViewManager extends SimpleViewManager<PlaceMapView> {
    /**
     * One instance, created in the constructor, is handed to every PlaceMapView this manager
     * creates, so a change here reaches all of them through the same reference.
     */
    protected NaverMapOptions naverMapOptions;
    private final ReactApplicationContext appContext;

    @Override
    protected PlaceMapView createViewInstance(ThemedReactContext themedReactContext) {
        return new PlaceMapView(themedReactContext, appContext, this, naverMapOptions);
    }

    /**
     * Events are addressed by the view's id. The name should be a key returned by
     * getExportedCustomDirectEventTypeConstants, or JS has no handler registered for it.
     */
    void pushEvent(ThemedReactContext context, View view, String name, WritableMap data) {
        context.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), name, data);
    }

    public RCTNaverMapViewManager(ReactApplicationContext appContext) {
        this.appContext = appContext;
        this.naverMapOptions = new NaverMapOptions();
    }

    /**
     * Each registrationName equals its event name, so the JS prop has the same name as the event.
     * A new event needs an entry here.
     */
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        Map map = new HashMap<>();
        map.put("onMapReady", util.Maps.of("registrationName", "onMapReady"));
        map.put("onPinnedPlacesLoaded", util.Maps.of("registrationName", "onPinnedPlacesLoaded"));
        map.put("onVisiblePinnedPlacesChanged", util.Maps.of("registrationName", "onVisiblePinnedPlacesChanged"));
        map.put("onUserPinTapped", util.Maps.of("registrationName", "onUserPinTapped"));
        map.put("onSearchPinTapped", util.Maps.of("registrationName", "onSearchPinTapped"));
        map.put("onPostPinTapped", util.Maps.of("registrationName", "onPostPinTapped"));
        map.put("onSpaceTapped", util.Maps.of("registrationName", "onSpaceTapped"));
        map.put("onCoordinateTapped", util.Maps.of("registrationName", "onCoordinateTapped"));
        map.put("onCoordinateWillChange", util.Maps.of("registrationName", "onCoordinateWillChange"));
        map.put("onCoordinateChange", util.Maps.of("registrationName", "onCoordinateChange"));
        map.put("onCoordinateChangeComplete", util.Maps.of("registrationName", "onCoordinateChangeComplete"));
        return map;
    }

    @Override
    public String getName() {
        // Must match the component name the JS side asks for, or the native view will not be
        // found.
        return "RCTNaverMapView";
    }

    @ViewProp(name = "initialCenterCoordinate")
    public void setInitialCenterCoordinate(PlaceMapView view, ReadableMap coord) {
        view.setInitialCenter(coord, false);
    }

    @ViewProp(name = "initialZoomLevel", defaultFloat = 0)
    public void setInitialZoomLevel(PlaceMapView view, float zoom) {
        view.setInitialZoom(zoom, false);
    }

    @ViewProp(name = "user")
    public void setUser(PlaceMapView view, ReadableMap user) {
        view.setMapFilters(user, false);
    }

    @ViewProp(name = "device")
    public void setDevice(PlaceMapView view, ReadableMap device) {
        view.setPinnedPlacesOptions(device, false);
    }

    @ViewProp(name = "previewPins")
    public void setPreviewPins(final PlaceMapView view, final ReadableArray pins) {
        view.setUserPins(pins, false);
    }

    @ViewProp(name = "spaces")
    public void setSpaces(PlaceMapView view, ReadableArray spaces) {
        view.setCustomPins(spaces, false);
    }

    @ViewProp(name = "showsUserLocation", defaultBoolean = false)
    public void setShowsUserLocation(PlaceMapView view, boolean shows) {
        view.setLocationOverlayVisible(shows, false);
    }

    @ViewProp(name = "tracksUser", defaultBoolean = false)
    public void setTracksUser(PlaceMapView view, boolean tracks) {
        // Unlike most props, tracking goes through plain setters with no extra flag.
        view.setTracksUser(tracks);
    }

    @ViewProp(name = "tracksUserHeading", defaultBoolean = false)
    public void setTracksUserHeading(PlaceMapView view, boolean tracksUserHeading) {
        view.setTracksUserHeading(tracksUserHeading);
    }

    @ViewProp(name = "loadPinnedPlaces", defaultBoolean = false)
    public void setLoadPinnedPlaces(PlaceMapView view, boolean load) {
        view.setShowUserPin(load, false);
    }

    @ViewProp(name = "mode")
    public void setMode(PlaceMapView view, String mode) {
        view.setPlacesMode(mode, false);
    }
}
