/*
 * Hosts a NAVER map inside a React Native view. It draws three kinds of places: user-pinned places
 * grouped into PlaceMarkers, numbered search results, and post-place clusters. It keeps filter,
 * sort and selection state and reports camera moves, taps and visible-pin lists to JavaScript
 * through viewManager.pushEvent. Props that arrive before onMapReady are only stored, and
 * onMapReady replays them with force set. Every marker map uses the key "space:<spaceId>" when
 * spaceId is above zero and "location:<entityId>" otherwise, so places sharing a space share one
 * marker. Fused location updates and the accelerometer and magnetometer feed the location overlay
 * and optional camera tracking.
 */
package com.elsaren.elsaren.map_view;

import cluster.PostPlaceTree;
import spatial.PlaceIndex;
import spatial.ViewportBounds;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.geometry.LatLngBounds;
import com.naver.maps.map.CameraAnimation;
import com.naver.maps.map.CameraPosition;
import com.naver.maps.map.CameraUpdate;
import com.naver.maps.map.CameraUpdateParams;
import com.naver.maps.map.MapView;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.NaverMapOptions;
import com.naver.maps.map.OnMapReadyCallback;
import com.naver.maps.map.Projection;
import com.naver.maps.map.overlay.LocationOverlay;
import com.naver.maps.map.overlay.OverlayImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class PlaceMapView extends MapView implements OnMapReadyCallback, SensorEventListener, NaverMap.OnCameraChangeListener, NaverMap.OnCameraIdleListener, NaverMap.OnMapClickListener {

    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Receives every event this view emits through pushEvent, with reactContext and this view as
     * the target.
     */
    public final RCTNaverMapViewManager viewManager;
    public final ThemedReactContext reactContext;
    /**
     * Stays null until onMapReady, which is why most setters test it before touching the camera or
     * overlays.
     */
    public NaverMap naverMap;

    /**
     * Assigned in onMapReady; the sensors are registered only while the location overlay is
     * visible.
     */
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;

    /**
     * Passed to the post-place loader in bindPostPlaces; it is one of the six values that must all
     * be present before posts are bound.
     */
    ReadableMap filters;
    FusedLocationProviderClient fusedLocationClient;
    /**
     * The tree, the index and the loader below are created together, once, the first time
     * placesMode becomes "post_places"; until then addPostPin and getVisiblePostPlaces have no
     * index to use.
     */
    PostPlaceTree postPlaceTree;
    PlaceIndex postClusterIndex;

    /**
     * Its nullness is used both to create the post-place objects only once and to hold back
     * bindPostPlaces until post mode has been entered.
     */
    PostPlaceLoader postPlaceLoaderRef;
    private LifecycleEventListener lifecycleListener;

    /**
     * Last arrays received for the user pins and custom pins, kept so unchanged input can be
     * skipped by equals and so onMapReady can replay them.
     */
    private ReadableArray markerData;
    private ReadableArray customPinData;

    /**
     * Latest accelerometer and magnetometer readings; an orientation is computed only once both
     * are non-null.
     */
    public float[] gravity;
    public float[] geomagnetic;

    /**
     * Time of the last applied orientation, used to apply sensor changes at most once every 300
     * ms.
     */
    public Date lastOrientationUpdate;
    /**
     * Animates the location overlay bearing between readings; its update listener is attached in
     * onMapReady.
     */
    private ValueAnimator bearingAnimator;

    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * Together with showUserPin, this decides whether pinned places are loaded from pinDatabase.
     */
    public ReadableMap pinnedPlacesOptions;
    public String placesMode = null;
    public boolean showUserPin = false;

    /**
     * Search-result markers keyed by the space/location rule; numberedMarkerSet is a snapshot of
     * the values, used to show or hide them all at once.
     */
    public HashMap numberedMarkers;
    private HashSet numberedMarkerSet;
    /**
     * Filled by updateVisiblePins with the pin markers inside the current viewport; the
     * visible-place lists read only this set.
     */
    private HashSet visiblePinMarkers;

    /**
     * PinMarkers from setUserPins and SpaceOverlays from setCustomPins; each list is hidden and
     * replaced as a whole when new data arrives.
     */
    private ArrayList userPinMarkers;
    private ArrayList customPins;

    /**
     * Once either flag is true, later calls of its setter are ignored unless force is set; both
     * must be true before posts are bound.
     */
    private Boolean initialCenterSet;
    private Boolean initialZoomSet;
    private ReadableMap initialCenter;
    /**
     * Zero means no zoom has been given yet: onMapReady requires it to be above zero and
     * setInitialCenter requires it to be non-zero before moving the camera.
     */
    private float initialZoom;

    private boolean locationOverlayVisible;
    private boolean tracksUser;
    private boolean tracksUserHeading;

    private Location lastLocation;

    /**
     * Database helper for pinned places; every write opens a database, performs one operation and
     * closes it again.
     */
    PinnedPlacesSync pinDatabase;
    /**
     * Pinned places keyed by entityId; pinMarkers groups them into markers by the space/location
     * key, and pinMarkerSet is a snapshot of those markers.
     */
    private HashMap pinnedPlaces;
    public HashMap pinMarkers;
    private HashSet pinMarkerSet;
    /**
     * Spatial index of the pin markers, kept in step with pinMarkers by addPinToGroup and
     * updatePinnedPlaceMarker.
     */
    PlaceIndex pinnedPlaceIndex;

    /**
     * Post items keyed by entityId; cachePostPlace keeps the first item stored for each key.
     */
    private HashMap postPlaces;

    /**
     * Each selection is a pair of the marker and the place inside it; the two fields are set and
     * cleared together.
     */
    public PinnedPlaceInfo selectedPinnedPlace;
    public PlaceMarker selectedPinMarker;

    public NumberedPlace selectedNumberedPlace;
    public NumberedPlaceMarker selectedNumberedMarker;

    public PlaceItem selectedPostPlace;
    public ClusterMarker selectedPostMarker;

    /**
     * Post clusters keyed by the space/location rule and mirrored in postClusterIndex.
     */
    public HashMap postClusters;
    private final EventDispatcher eventDispatcher;
    /**
     * Filter state read by refreshPins; a false flag or a null value means that filter is off.
     */
    private boolean filterRated;
    boolean filterOpen;
    String filterCategory;
    ReadableMap priceFilter;
    private String sortOrder;
    boolean filterParking;
    boolean filterBookable;
    public SpaceOverlay spaceOverlay;

    /**
     * True when the context is null or cannot supply resources or a configuration, the things the
     * map view needs to build itself.
     */
    private static boolean isContextUnusable(Context ctx) {
        return ctx == null
                || ctx.getResources() == null
                || ctx.getResources().getConfiguration() == null;
    }

    /**
     * Chooses the context for the map, because the super call must get one before any instance
     * code runs. The app's current activity is preferred; failing that the themed context is kept
     * when usable; if it is not, its current activity and then its application context are tried.
     * Example: with no activity and a usable themed context, the themed context is returned. When
     * nothing is usable the themed context is still returned.
     */
    private static Context resolveContext(ThemedReactContext themedContext, ReactApplicationContext appContext) {
        Context ctxSafe = themedContext;
        if (!isContextUnusable(appContext.getCurrentActivity())) {
            ctxSafe = appContext.getCurrentActivity();
        } else if (isContextUnusable(themedContext)) {
            if (!isContextUnusable(themedContext.getCurrentActivity())) {
                ctxSafe = themedContext.getCurrentActivity();
            } else if (!isContextUnusable(themedContext.getApplicationContext())) {
                ctxSafe = themedContext.getApplicationContext();
            }
        }
        return ctxSafe;
    }

    /**
     * Sets defaults, prepares location tracking and the marker maps, and then drives the MapView
     * lifecycle by hand, because no fragment or activity forwards it. getMapAsync leads to
     * onMapReady, where the rest of the setup happens.
     */
    public PlaceMapView(ThemedReactContext themedReactContext, ReactApplicationContext appContext, RCTNaverMapViewManager viewManager, NaverMapOptions options) {

        super(resolveContext(themedReactContext, appContext), options);

        sortOrder = "latest";
        filterCategory = null;
        priceFilter = null;
        customPins = new ArrayList();
        userPinMarkers = new ArrayList();
        filterOpen = false;
        filterParking = false;
        filterBookable = false;
        initialCenterSet = false;
        initialZoomSet = false;
        lastLocation = null;
        initialCenter = null;
        initialZoom = 0;
        tracksUser = false;
        tracksUserHeading = false;
        locationOverlayVisible = false;
        this.viewManager = viewManager;
        this.reactContext = themedReactContext;
        bearingAnimator = new ValueAnimator();

        // Asks for high-accuracy fixes about every 10 seconds and accepts them as often as every 5
        // seconds.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        // Runs on the main looper, as passed in requestLocationUpdates. It moves the location
        // overlay to each fix, and while tracksUser is set it also scrolls the camera there
        // without changing the zoom.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result is ignored, so the overlay keeps its last position.
                if (locationResult == null) return;
                Location location = locationResult.getLastLocation();
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                naverMap.getLocationOverlay().setPosition(latLng);
                if (tracksUser) {
                    CameraUpdate cameraUpdate = CameraUpdate.scrollTo(new LatLng(location.getLatitude(), location.getLongitude()));
                    cameraUpdate.animate(CameraAnimation.Linear);
                    naverMap.moveCamera(cameraUpdate);
                }
            }
        };

        numberedMarkers = new HashMap();
        numberedMarkerSet = new HashSet();
        visiblePinMarkers = new HashSet();
        pinDatabase = new PinnedPlacesSync(this);
        pinnedPlaces = new HashMap();
        pinMarkers = new HashMap();
        pinMarkerSet = new HashSet();
        pinnedPlaceIndex = new PlaceIndex();
        postPlaces = new HashMap();
        postClusters = new HashMap();
        // onCreate, onResume and then getMapAsync must run in this order, so the map is created
        // and started before the ready callback is requested.
        super.onCreate(null);
        super.onResume();
        super.getMapAsync(this);
        this.eventDispatcher = themedReactContext.getNativeModule(UIManagerModule.class).getEventDispatcher();
    }

    /**
     * Runs as the finish callback of focusUserPin's camera move. It marks the place at index,
     * refreshes visiblePinMarkers for the new viewport and sends onUserPinTapped. The selection is
     * stored before getVisibleUserPins runs, because that list is sorted by distance from
     * selectedPinMarker.
     */
    private void selectUserPinAt(PlaceMarker marker, int index) {
        marker.setSelected(true);
        marker.setSelectedIndex(index);
        this.selectedPinMarker = marker;
        this.selectedPinnedPlace = (PinnedPlaceInfo) marker.places.get(index);
        updateVisiblePins();
        WritableMap map = new WritableNativeMap();
        map.putMap("selectedUserPin", getSelectedUserPinMap());
        map.putInt("selectedIndex", index);
        map.putArray("visiblePinnedPlaces", getVisibleUserPins());
        viewManager.pushEvent(reactContext, this, "onUserPinTapped", map);
    }

    /**
     * Counterpart of selectUserPinAt for post clusters. It does not call updateVisiblePins,
     * because getVisiblePostPlaces queries the cluster index itself.
     */
    private void selectPostPinAt(ClusterMarker marker, int index) {
        marker.setFocused(true);
        marker.setSelectedIndex(index);
        this.selectedPostMarker = marker;
        this.selectedPostPlace = (PlaceItem) marker.items.get(index);
        WritableMap map = new WritableNativeMap();
        map.putMap("selectedPostPin", getSelectedPostPinMap());
        map.putInt("selectedIndex", index);
        map.putArray("visiblePostPlaces", getVisiblePostPlaces());
        viewManager.pushEvent(reactContext, this, "onPostPinTapped", map);
    }

    /**
     * Runs each pinned place through every filter again. A place that passes goes into its marker
     * group through addPinToGroup; a place that fails is taken out of its marker. The loop works
     * on an array copy of the values, so the pinnedPlaces map is not iterated while markers
     * change.
     */
    void refreshPins() {
        boolean priceMatches;
        PinnedPlaceInfo[] pins = (PinnedPlaceInfo[]) this.pinnedPlaces.values().toArray(new PinnedPlaceInfo[this.pinnedPlaces.size()]);
        for (int i = 0; i < pins.length; i++) {
            PinnedPlaceInfo pin = pins[i];
            HashMap priceRange = pin.place.costRange;
            if (priceRange != null && this.priceFilter != null) {
                // The pin's costRange "rating" string names one of the priceFilter flags. Example:
                // costRange rating "cheap" with priceFilter {cheap:true} gives priceMatches true.
                priceMatches = this.priceFilter.getBoolean((String) priceRange.get("rating"));
            } else {
                priceMatches = false;
            }
            // Stays true unless every filter below accepts the place.
            boolean filtered = true;
            if ((!this.filterRated) || (this.filterRated && (pin.mode.equals("star") && pin.rating == 0) || (pin.mode.equals("old") && pin.ratingOld.equals("")))) {
                if ((!this.filterOpen) || (filterOpen == pin.place.attractive)) {
                    if ((filterCategory == null) || (pin.place.typeKeywords.contains(filterCategory))) {
                        // The price filter counts as off when it is null or when cheap, decent,
                        // formal and lavish are all false; otherwise the pin's own price flag must
                        // be true.
                        if ((priceFilter == null) || ((priceFilter.getBoolean("cheap") == false && priceFilter.getBoolean("decent") == false && priceFilter.getBoolean("formal") == false && priceFilter.getBoolean("lavish") == false)) || priceMatches) {
                            // Parking types "yes", "paid", "adhoc" and "valet" count as having
                            // parking.
                            if ((!this.filterParking) || (pin.place.parkingType.equals("yes") || pin.place.parkingType.equals("paid") || pin.place.parkingType.equals("adhoc") || pin.place.parkingType.equals("valet"))) {
                                // Only "bookable" and "booking_only" pass the bookable filter.
                                if ((!this.filterBookable) || (pin.place.bookingType.equals("bookable") || pin.place.bookingType.equals("booking_only"))) {
                                    addPinToGroup(pin);
                                    filtered = false;
                                }
                            }
                        }
                    }
                }
            }

            // Rejected pins are taken out of any marker they are in, and single-place markers
            // disappear.
            if (filtered) {
                this.updatePinnedPlaceMarker(pin);
            }
        }
        // pinMarkerSet is rebuilt after the loop so that show() reaches markers created in this
        // pass and skips the ones just removed. Markers are shown only in pinned_places mode.
        this.pinMarkerSet = new HashSet(this.pinMarkers.values());
        PlaceMarker[] markers = (PlaceMarker[]) this.pinMarkerSet.toArray(new PlaceMarker[this.pinMarkerSet.size()]);
        for (int j = 0; j < markers.length && "pinned_places".equals(this.placesMode); j++) {
            markers[j].attachToMap();
        }
    }

    /**
     * Without coarse or fine permission this does nothing, and the overlay keeps its last
     * position. Fixes arrive on the main looper, so the callback may touch the map directly.
     */
    private void requestLocationUpdates() {
        if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            this.fusedLocationClient.requestLocationUpdates(this.locationRequest, this.locationCallback, Looper.getMainLooper());
        }
    }

    /**
     * Unregisters the callback from requestLocationUpdates; fusedLocationClient exists only after
     * onMapReady.
     */
    private void removeLocationUpdates() {
        this.fusedLocationClient.removeLocationUpdates(this.locationCallback);
    }

    /**
     * Each zoom and move helper below animates linearly and requires naverMap, so it can only be
     * used after onMapReady.
     */
    public void zoomOut() {
        CameraUpdate camera = CameraUpdate.zoomOut();
        camera.animate(CameraAnimation.Linear);
        naverMap.moveCamera(camera);
    }

    /**
     * Deletes the pin from the database first, then removes it from memory and its marker.
     * onPinnedPlacesLoaded and onVisiblePinnedPlacesChanged are sent even when place_key is
     * unknown.
     */
    void removeUserPin(String place_key) {
        PinnedPlaceInfo pin = (PinnedPlaceInfo) pinnedPlaces.get(place_key);
        if (pin != null) {
            SQLiteDatabase db = pinDatabase.openDatabase();
            pinDatabase.deletePlace(db, pin.place.entityId, null);
            pinDatabase.closeDatabase(db);
            removePinnedPlace(pin.place.entityId);
        }
        emitPinnedPlacesChanged();
    }

    public void zoomToLevel(float level) {
        CameraUpdate cameraUpdate = CameraUpdate.zoomTo(level);
        cameraUpdate.animate(CameraAnimation.Linear);
        naverMap.moveCamera(cameraUpdate);
    }

    /**
     * Uses the "space:" key when spaceId is above zero and the "location:" key with locId
     * otherwise, and passes the marker's map to the callback.
     */
    public void getSearchPlace(int spaceId, String locId, Callback callback) {
        NumberedPlaceMarker marker = spaceId > 0 ? (NumberedPlaceMarker) numberedMarkers.get("space:" + spaceId) :
                ((NumberedPlaceMarker) numberedMarkers.get("location:" + locId));
        callback.invoke(marker.toMap());
    }

    /**
     * Same key rule as getSearchPlace, applied to the pin markers.
     */
    public void getPinGroup(int spaceId, String locId, Callback callback) {
        PlaceMarker marker = spaceId > 0 ? (PlaceMarker) pinMarkers.get("space:" + spaceId) :
                ((PlaceMarker) pinMarkers.get("location:" + locId));
        callback.invoke(marker.toWritableMap());
    }

    public void moveToCoordinate(ReadableMap coordinate) {
        CameraUpdate cameraUpdate = CameraUpdate.scrollTo(new LatLng(coordinate.getDouble("latitude"), coordinate.getDouble("longitude")));
        cameraUpdate.animate(CameraAnimation.Linear);
        naverMap.moveCamera(cameraUpdate);
    }

    public void moveToCoordinateZoom(ReadableMap coordinate, float level) {
        CameraUpdate cameraUpdate = CameraUpdate.scrollAndZoomTo(new LatLng(coordinate.getDouble("latitude"), coordinate.getDouble("longitude")), level);
        cameraUpdate.animate(CameraAnimation.Linear);
        naverMap.moveCamera(cameraUpdate);
    }

    /**
     * Looks the key up in pinnedPlaces, so a place that filters hide still counts as pinned.
     */
    public void hasUserPin(String place_key, Callback callback) {

        PinnedPlaceInfo info = (PinnedPlaceInfo) pinnedPlaces.get(place_key);
        if (info != null) {
            callback.invoke(true);
        } else {
            callback.invoke(false);
        }
    }

    /**
     * Example: two pins with spaceId 7 share the marker "space:7", while a pin with spaceId 0 and
     * entityId "abc" gets "location:abc". A new marker is stored and put in the spatial index but
     * not attached here; refreshPins, emitPinnedPlacesChanged and setPlacesMode attach it.
     */
    public void addPinToGroup(PinnedPlaceInfo pin) {
        if (pin.place.spaceId > 0) {
            PlaceMarker marker = (PlaceMarker) pinMarkers.get(String.format("space:%d", pin.place.spaceId));
            if (marker == null) {
                marker = new PlaceMarker(this, pin);
                pinMarkers.put(String.format("space:%d", pin.place.spaceId), marker);
                pinnedPlaceIndex.insert(marker);
            } else {
                marker.addPlace(pin);
                marker.updateMarker();
            }
        } else {
            PlaceMarker marker = (PlaceMarker) pinMarkers.get(String.format("location:%s", pin.place.entityId));
            if (marker == null) {
                marker = new PlaceMarker(this, pin);
                pinMarkers.put(String.format("location:%s", pin.place.entityId), marker);
                pinnedPlaceIndex.insert(marker);
            } else {
                marker.addPlace(pin);
                marker.updateMarker();
            }
        }
    }

    /**
     * Same grouping rule as addPinToGroup, applied to post clusters. It relies on
     * postClusterIndex, which exists only after post_places mode has been entered. Unlike pin
     * markers, the cluster is attached at once, whether it is new or grown.
     */
    public void addPostPin(PlaceItem item) {

        ClusterMarker marker = null;

        if (item.place.spaceId > 0) {
            marker = (ClusterMarker) this.postClusters.get(String.format("space:%d", item.place.spaceId));
            if (marker == null) {
                marker = new ClusterMarker(this, item);
                this.postClusters.put(String.format("space:%d", item.place.spaceId), marker);
                this.postClusterIndex.insert(marker);
            } else {
                marker.addItem(item);
                marker.updateMarker();
            }
        } else {

            marker = (ClusterMarker) this.postClusters.get(String.format("location:%s", item.place.entityId));
            if (marker == null) {
                marker = new ClusterMarker(this, item);
                this.postClusters.put(String.format("location:%s", item.place.entityId), marker);
                this.postClusterIndex.insert(marker);
            } else {
                marker.addItem(item);
                marker.updateMarker();
            }
        }

        marker.attach();

    }

    /**
     * selectedIndex is 0 when the cluster holds one item and -1 when it holds several, so no
     * single item counts as chosen. selectedPostMarker must be set.
     */
    public void emitPostPinSelected() {
        WritableMap map = new WritableNativeMap();
        map.putMap("selectedPostPin", this.getSelectedPostPinMap());
        map.putInt("selectedIndex", this.selectedPostMarker.items.size() == 1 ? 0 : -1);
        map.putArray("visiblePostPlaces", this.getVisiblePostPlaces());
        this.viewManager.pushEvent(this.reactContext, this, "onPostPinTapped", map);
    }

    /**
     * Needs selectedNumberedMarker to be set; the event payload is that marker's own map.
     */
    public void emitSearchPinTapped() {
        this.viewManager.pushEvent(this.reactContext, this, "onSearchPinTapped", this.getSelectedSearchPlaceMap());
    }

    /**
     * Refreshes the visible markers before building the payload; selectedIndex follows the same 0
     * / -1 rule as emitPostPinSelected.
     */
    public void emitUserPinSelected() {
        this.updateVisiblePins();
        WritableMap map = new WritableNativeMap();
        map.putMap("selectedUserPin", this.getSelectedUserPinMap());
        map.putInt("selectedIndex", this.selectedPinMarker.places.size() == 1 ? 0 : -1);
        map.putArray("visiblePinnedPlaces", this.getVisibleUserPins());
        this.viewManager.pushEvent(this.reactContext, this, "onUserPinTapped", map);
    }

    /**
     * Rebuilds the marker snapshot and attaches markers when in pinned_places mode, then sends two
     * events: onPinnedPlacesLoaded with an empty payload, followed by onVisiblePinnedPlacesChanged
     * with a freshly computed viewport list.
     */
    public void emitPinnedPlacesChanged() {

        this.pinMarkerSet = new HashSet(this.pinMarkers.values());
        PlaceMarker[] markers = (PlaceMarker[]) this.pinMarkerSet.toArray(new PlaceMarker[this.pinMarkerSet.size()]);
        if ("pinned_places".equals(this.placesMode)) {
            for (int j = 0; j < markers.length; j++) {
                markers[j].attachToMap();
            }
        }

        this.viewManager.pushEvent(this.reactContext, this, "onPinnedPlacesLoaded", new WritableNativeMap());

        WritableMap map = new WritableNativeMap();
        this.updateVisiblePins();
        map.putArray("visiblePinnedPlaces", this.getVisiblePinnedPlaces());
        this.viewManager.pushEvent(this.reactContext, this, "onVisiblePinnedPlacesChanged", map);
    }

    /**
     * The marker is updated while the PinnedPlaceInfo is still at hand; unknown keys are ignored.
     */
    public void removePinnedPlace(String place_key) {
        PinnedPlaceInfo info = (PinnedPlaceInfo) this.pinnedPlaces.get(place_key);
        if (info != null) {
            this.updatePinnedPlaceMarker(info);
            this.pinnedPlaces.remove(place_key);
        }
    }

    /**
     * Clears any user-pin and search selection first, so it leaves nothing selected even when the
     * place is not found. When place_key is in the marker, the camera animates to the marker, and
     * the selection and onUserPinTapped event follow only after the move ends.
     */
    public void focusUserPin(int space_id, String place_key) {

        if (selectedPinMarker != null) {
            selectedPinMarker.setSelected(false);
            selectedPinMarker = null;
            selectedPinnedPlace = null;
        }

        if (selectedNumberedMarker != null) {
            selectedNumberedMarker.setSelected(false);
            selectedNumberedMarker = null;
            selectedNumberedPlace = null;
        }

        PlaceMarker marker = space_id > 0 ? (PlaceMarker) this.pinMarkers.get("space:" + space_id) : (PlaceMarker) pinMarkers.get("location:" + place_key);

        if (marker != null) {

            int index = -1;
            for (int k = 0; k < marker.places.size(); k++) {

                PinnedPlaceInfo info = (PinnedPlaceInfo) marker.places.get(k);

                if (info.place.entityId.equals(place_key)) {
                    index = k;
                    break;
                }
            }

            if (index >= 0) {

                LatLng targetPosition = marker.position;
                // The zoom is never lowered: a current zoom of 12 becomes 14.484912544107592,
                // while 16 stays 16.
                double targetZoom = this.naverMap.getCameraPosition().zoom < 14.484912544107592 ? 14.484912544107592 : this.naverMap.getCameraPosition().zoom;

                // index is reassigned in the loop, so the lambda needs this effectively final
                // copy.
                int actualIndex = index;

                // Select the pin once the camera has moved to it
                CameraUpdate cameraUpdate = CameraUpdate.scrollAndZoomTo(targetPosition, targetZoom).animate(CameraAnimation.Linear)
                        .finishCallback(() -> selectUserPinAt(marker, actualIndex));

                this.naverMap.moveCamera(cameraUpdate);
            }
        }

    }

    /**
     * Same flow as focusUserPin, for post clusters: the previous post and search selections are
     * cleared, then the cluster is focused after the camera move.
     */
    public void focusPostPin(int space_id, String place_key) {

        if (selectedPostMarker != null) {
            selectedPostMarker.setFocused(false);
            selectedPostMarker = null;
            selectedPostPlace = null;
        }

        if (selectedNumberedMarker != null) {
            selectedNumberedMarker.setSelected(false);
            selectedNumberedMarker = null;
            selectedNumberedPlace = null;
        }

        ClusterMarker marker = space_id > 0 ? (ClusterMarker) this.postClusters.get("space:" + space_id) : ((ClusterMarker) postClusters.get("location:" + place_key));

        if (marker != null) {

            int index = -1;
            for (int k = 0; k < marker.items.size(); k++) {

                PlaceItem info = (PlaceItem) marker.items.get(k);

                if (info.place.entityId.equals(place_key)) {
                    index = k;
                    break;
                }
            }

            if (index >= 0) {

                LatLng targetPosition = marker.position;
                double targetZoom = this.naverMap.getCameraPosition().zoom < 14.484912544107592 ? 14.484912544107592 : this.naverMap.getCameraPosition().zoom;

                int actualIndex = index;

                // Select the pin once the camera has moved to it
                CameraUpdate cameraUpdate = CameraUpdate.scrollAndZoomTo(targetPosition, targetZoom).animate(CameraAnimation.Linear)
                        .finishCallback(() -> selectPostPinAt(marker, actualIndex));
                this.naverMap.moveCamera(cameraUpdate);
            }
        }

    }

    /**
     * Selects a search result in place; unlike focusUserPin, it neither moves the camera nor sends
     * an event.
     */
    public void focusSearchPlace(int space_id, String place_key) {

        if (selectedNumberedMarker != null) {
            selectedNumberedMarker.setSelected(false);
            selectedNumberedMarker = null;
            selectedNumberedPlace = null;
        }

        NumberedPlaceMarker marker = space_id > 0 ? (NumberedPlaceMarker) this.numberedMarkers.get("space:" + space_id) :
                ((NumberedPlaceMarker) numberedMarkers.get("location:" + place_key));

        if (marker != null) {

            int index = -1;
            for (int k = 0; k < marker.places.size(); k++) {

                NumberedPlace info = (NumberedPlace) marker.places.get(k);

                if (info.place.entityId.equals(place_key)) {
                    index = k;
                    break;
                }
            }

            if (index >= 0) {
                marker.setSelected(true);
                marker.setSelectedIndex(index);
                selectedNumberedMarker = marker;
                selectedNumberedPlace = (NumberedPlace) marker.places.get(index);
            }
        }

    }

    /**
     * Each getter here dereferences its selection field, so a call with nothing selected throws
     * NullPointerException.
     */
    public WritableMap getSelectedPostPinMap() {
        return this.selectedPostMarker.toMap();
    }

    public WritableMap getSelectedSearchPlaceMap() {
        return this.selectedNumberedMarker.toMap();
    }

    public WritableMap getSelectedUserPinMap() {
        return this.selectedPinMarker.toWritableMap();
    }

    /**
     * Applies every filter and the sort order at once, unlike the single-field setters below,
     * which act only on change. It then re-filters, refreshes the visible markers and reports them
     * before invoking the callback.
     */
    public void setFilters(String sortOrder,
                           String filterCategory,
                           ReadableMap priceFilter,
                           boolean filterOpen,
                           boolean filterRated,
                           boolean filterParking,
                           boolean filterBookable,
                           Callback callback) {


        this.sortOrder = sortOrder;

        this.filterCategory = filterCategory;
        this.priceFilter = priceFilter;
        this.filterOpen = filterOpen;
        this.filterRated = filterRated;
        this.filterParking = filterParking;
        this.filterBookable = filterBookable;

        refreshPins();
        updateVisiblePins();
        WritableMap map = new WritableNativeMap();
        map.putArray("visiblePinnedPlaces", getVisiblePinnedPlaces());
        viewManager.pushEvent(reactContext, this, "onVisiblePinnedPlacesChanged", map);

        callback.invoke();
    }

    /**
     * Does nothing, and does not invoke the callback, when the value is unchanged. Otherwise it
     * follows the same refresh, recount and emit sequence as setFilters.
     */
    public void setFilterOpen(boolean filterOpen, Callback callback) {

        if (filterOpen != this.filterOpen) {

            this.filterOpen = filterOpen;

            refreshPins();
            updateVisiblePins();
            WritableMap map = new WritableNativeMap();
            map.putArray("visiblePinnedPlaces", getVisiblePinnedPlaces());
            viewManager.pushEvent(reactContext, this, "onVisiblePinnedPlacesChanged", map);

            callback.invoke();

        }
    }

    /**
     * Finishes setup once the map exists. The order matters: sensors and the location client are
     * created before setLocationOverlayVisible registers them, and marker resources are loaded
     * before stored pins are replayed. Every stored prop is then applied with force, the lifecycle
     * listener is added, and onMapReady is sent last.
     */
    @Override
    public void onMapReady(final NaverMap map) {

        this.naverMap = map;
        map.getUiSettings().setRotateGesturesEnabled(true);
        this.naverMap.getUiSettings().setZoomControlEnabled(false);
        this.naverMap.getUiSettings().setCompassEnabled(false);
        this.naverMap.setIndoorEnabled(false);

        LocationOverlay locationOverlay = this.naverMap.getLocationOverlay();
        Resources resources = this.reactContext.getResources();
        String packageName = this.reactContext.getPackageName();

        // Icons are looked up by drawable name in the app's own package.
        locationOverlay.setIcon(OverlayImage.fromResource(resources.getIdentifier("location_overlay", "drawable", packageName)));
        locationOverlay.setSubIcon(OverlayImage.fromResource(resources.getIdentifier("location_overlay_sub", "drawable", packageName)));

        // Anchors the sub icon at its horizontal center and bottom edge, so it sits on top of the
        // location point.
        locationOverlay.setSubAnchor(new PointF(0.5f, 1));

        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this.reactContext);
        this.sensorManager = (SensorManager) this.reactContext.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Each animation frame writes the interpolated angle straight to the overlay bearing.
        this.bearingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                map.getLocationOverlay().setBearing((float) animation.getAnimatedValue());
            }
        });

        this.naverMap.setOnMapClickListener(this);
        this.naverMap.addOnCameraChangeListener(this);
        this.naverMap.addOnCameraIdleListener(this);

        // Static icon and context setup for the marker classes; it must happen before any marker
        // is built.
        NumberedPlaceMarker.loadIcons(this.reactContext);
        PlaceMarker.initPinResources(this.reactContext);
        ClusterMarker.loadResources(this.reactContext);
        PinMarker.setReactContext(this.reactContext);

        // The stored center is applied only when a zoom above zero was also given.
        if (this.initialCenter != null && this.initialZoom > 0) {
            this.setInitialCenter(this.initialCenter, true);

        }

        // A null placesMode is ignored by setPlacesMode, so nothing happens until a mode is set.
        this.setPlacesMode(this.placesMode, true);
        if (this.pinnedPlacesOptions != null && this.showUserPin) {
            this.setShowUserPin(this.showUserPin, true);
        }

        this.setLocationOverlayVisible(this.locationOverlayVisible, true);

        this.setTracksUser(this.tracksUser);
        this.setTracksUserHeading(this.tracksUserHeading);

        if (this.markerData != null) {
            this.setUserPins(this.markerData, true);
        }
        if (this.customPinData != null) {
            this.setCustomPins(this.customPinData, true);
        }

        // Binds posts now if every precondition was met before the map became ready.
        if (this.naverMap != null && this.filters != null && this.pinnedPlacesOptions != null && this.postPlaceLoaderRef != null && initialCenterSet && initialZoomSet) {
            this.bindPostPlaces();
        }

        // While the host is paused, location updates and sensor listeners are released. They are
        // requested again on resume, but only while the location overlay is shown and coarse or
        // fine location permission is granted. Once the host is destroyed the listener is removed.
        this.lifecycleListener = new LifecycleEventListener() {
            @Override
            public void onHostResume() {
                // Location and sensor listening resume only when the overlay is visible and a
                // location permission is granted.
                if (locationOverlayVisible && (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))) {
                    requestLocationUpdates();
                    sensorManager.registerListener(PlaceMapView.this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                    sensorManager.registerListener(PlaceMapView.this, magnetometer, SensorManager.SENSOR_DELAY_UI);
                }
                // The map view's own lifecycle is forwarded, under a lock on this view.
                synchronized (PlaceMapView.this) {
                    onResume();
                }
            }

            @Override
            public void onHostPause() {
                // Listeners are released only when a permission is held, because without one they
                // were never registered.
                if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    removeLocationUpdates();
                    sensorManager.unregisterListener(PlaceMapView.this);
                }
                synchronized (PlaceMapView.this) {
                    onPause();
                }
            }

            @Override
            public void onHostDestroy() {
                // Removing itself ends all lifecycle forwarding for this view.
                reactContext.removeLifecycleEventListener(this);
            }
        };
        this.reactContext.addLifecycleEventListener(lifecycleListener);
        viewManager.pushEvent(reactContext, this, "onMapReady", new WritableNativeMap());
    }

    /**
     * The first call wins unless force is set. The camera jumps without animation, and only when a
     * center is already known. The bind attempt runs even when the map is not ready, in which case
     * it fails the naverMap check.
     */
    public void setInitialZoom(float zoom, boolean force) {
        if (!this.initialZoomSet || force) {
            this.initialZoomSet = true;
            this.initialZoom = zoom;
            if (this.naverMap != null && this.initialCenter != null) {

                CameraUpdate cameraUpdate = CameraUpdate.scrollAndZoomTo(new LatLng(this.initialCenter.getDouble("latitude"),
                        this.initialCenter.getDouble("longitude")), this.initialZoom);

                this.naverMap.moveCamera(cameraUpdate);
            }

            if (this.naverMap != null && this.filters != null && this.pinnedPlacesOptions != null && this.postPlaceLoaderRef != null && this.initialCenterSet && this.initialZoomSet) {
                this.bindPostPlaces();
            }
        }
    }

    /**
     * Acts only on change, like setFilterOpen, and invokes the callback only then.
     */
    public void setFilterBookable(boolean filterBookable, Callback callback) {

        if (filterBookable != this.filterBookable) {
            this.filterBookable = filterBookable;
            refreshPins();
            updateVisiblePins();
            WritableMap map = new WritableNativeMap();
            map.putArray("visiblePinnedPlaces", getVisiblePinnedPlaces());
            viewManager.pushEvent(reactContext, this, "onVisiblePinnedPlacesChanged", map);

            callback.invoke();
        }
    }

    /**
     * Every map tap is reported with its coordinate.
     */
    @Override
    public void onMapClick(PointF pointF, LatLng latLng) {
        WritableMap map = new WritableNativeMap();

        WritableMap coordinateMap = new WritableNativeMap();
        coordinateMap.putDouble("latitude", latLng.latitude);
        coordinateMap.putDouble("longitude", latLng.longitude);

        map.putMap("coordinate", coordinateMap);
        viewManager.pushEvent(reactContext, this, "onCoordinateTapped", map);


    }

    /**
     * Calls equals on the argument, so priceFilter must not be null; an equal map is ignored and
     * the callback is skipped.
     */
    public void setPriceFilter(ReadableMap priceFilter, Callback callback) {

        if (!priceFilter.equals(this.priceFilter)) {
            this.priceFilter = priceFilter;

            refreshPins();
            updateVisiblePins();
            WritableMap map = new WritableNativeMap();
            map.putArray("visiblePinnedPlaces", getVisiblePinnedPlaces());
            viewManager.pushEvent(reactContext, this, "onVisiblePinnedPlacesChanged", map);

            callback.invoke();
        }
    }

    /**
     * Fires on every camera step; gesture is true only when the change came from a user gesture.
     */
    @Override
    public void onCameraChange(int reason, boolean animated) {

        CameraPosition position = naverMap.getCameraPosition();
        WritableMap map = new WritableNativeMap();

        WritableMap coordinateMap = new WritableNativeMap();
        coordinateMap.putDouble("latitude", position.target.latitude);
        coordinateMap.putDouble("longitude", position.target.longitude);

        map.putBoolean("gesture", reason == CameraUpdate.REASON_GESTURE);
        map.putMap("coordinate", coordinateMap);
        map.putDouble("zoomLevel", position.zoom);
        map.putDouble("heading", position.bearing);
        viewManager.pushEvent(reactContext, this, "onCoordinateChange", map);

    }

    /**
     * A null value is ignored. With the map ready, the pinned places are reloaded when showUserPin
     * is set, and posts are bound when every other precondition holds.
     */
    public void setPinnedPlacesOptions(ReadableMap options, boolean force) {
        if (options != null && (!options.equals(this.pinnedPlacesOptions) || force)) {
            this.pinnedPlacesOptions = options;

            if (naverMap != null && this.showUserPin) {
                this.syncPinnedPlaces();
            }

            if (naverMap != null && this.filters != null && this.pinnedPlacesOptions != null && this.postPlaceLoaderRef != null && initialCenterSet && initialZoomSet) {
                this.bindPostPlaces();
            }

        }
    }

    /**
     * Sends the settled camera position, then recomputes the visible pin markers and sends their
     * places.
     */
    @Override
    public void onCameraIdle() {
        WritableMap map = new WritableNativeMap();
        CameraPosition position = naverMap.getCameraPosition();

        WritableMap coordinateMap = new WritableNativeMap();
        coordinateMap.putDouble("latitude", position.target.latitude);
        coordinateMap.putDouble("longitude", position.target.longitude);

        map.putMap("coordinate", coordinateMap);
        map.putDouble("zoomLevel", position.zoom);
        map.putDouble("heading", position.bearing);
        viewManager.pushEvent(reactContext, this, "onCoordinateChangeComplete", map);

        this.updateVisiblePins();
        WritableMap visibleMap = new WritableNativeMap();
        visibleMap.putArray("visiblePinnedPlaces", this.getVisiblePinnedPlaces());
        this.viewManager.pushEvent(this.reactContext, this, "onVisiblePinnedPlacesChanged", visibleMap);
    }

    /**
     * Mirrors setInitialZoom: the first call wins unless force is set, and the camera moves only
     * when a zoom is already known.
     */
    public void setInitialCenter(ReadableMap coordinates, boolean force) {

        if (!this.initialCenterSet || force) {
            this.initialCenterSet = true;
            this.initialCenter = coordinates;
            if (this.naverMap != null && this.initialZoom != 0) {
                CameraUpdate cameraUpdate = CameraUpdate.scrollAndZoomTo(new LatLng(this.initialCenter.getDouble("latitude"),
                        this.initialCenter.getDouble("longitude")), this.initialZoom);

                this.naverMap.moveCamera(cameraUpdate);
            }

            if (this.naverMap != null && this.filters != null && this.pinnedPlacesOptions != null && this.postPlaceLoaderRef != null && this.initialCenterSet && this.initialZoomSet) {
                this.bindPostPlaces();
            }
        }
    }

    /**
     * Only switching on, or forcing while on, triggers a sync from pinDatabase; switching off
     * changes the flag alone.
     */
    public void setShowUserPin(boolean showUserPin, boolean force) {

        if (showUserPin != this.showUserPin || force) {

            this.showUserPin = showUserPin;

            if (this.naverMap != null && this.pinnedPlacesOptions != null) {
                if (this.showUserPin) {
                    this.syncPinnedPlaces();
                }
            }
        }
    }

    /**
     * Null and empty modes are ignored. "pinned_places" hides the search markers and attaches the
     * pin markers, and "search_places" does the reverse. "post_places" creates the loader, tree
     * and index the first time only. Any other value is just stored.
     */
    public void setPlacesMode(String mode, boolean force) {

        if (mode != null && (!mode.equals(this.placesMode) || force) && !mode.equals("")) {

            this.placesMode = mode;

            if (this.placesMode.equals("pinned_places")) {
                NumberedPlaceMarker[] numbered = (NumberedPlaceMarker[]) this.numberedMarkerSet.toArray(new NumberedPlaceMarker[this.numberedMarkerSet.size()]);
                for (int k = 0; k < numbered.length; k++) {
                    numbered[k].hide();
                }
                PlaceMarker[] markers = (PlaceMarker[]) this.pinMarkerSet.toArray(new PlaceMarker[this.pinMarkerSet.size()]);
                for (int j = 0; j < markers.length; j++) {
                    markers[j].attachToMap();
                }
            } else if (this.placesMode.equals("search_places")) {
                PlaceMarker[] markers = (PlaceMarker[]) this.pinMarkerSet.toArray(new PlaceMarker[this.pinMarkerSet.size()]);
                for (int j = 0; j < markers.length; j++) {
                    markers[j].removeMarker();
                }
                NumberedPlaceMarker[] numbered = (NumberedPlaceMarker[]) this.numberedMarkerSet.toArray(new NumberedPlaceMarker[this.numberedMarkerSet.size()]);
                for (int k = 0; k < numbered.length; k++) {
                    numbered[k].show();
                }
            } else if (this.placesMode.equals("post_places") && this.postPlaceLoaderRef == null) {


                this.postPlaceLoaderRef = new PostPlaceLoader(this);

                this.postPlaceTree = new PostPlaceTree();

                this.postClusterIndex = new PlaceIndex();

                if (this.naverMap != null && this.filters != null && this.pinnedPlacesOptions != null && this.postPlaceLoaderRef != null && this.initialCenterSet && this.initialZoomSet) {
                    this.bindPostPlaces();
                }
            }

        }
    }

    /**
     * Same change-only flow as the other filter setters.
     */
    public void setFilterRated(boolean filterRated, Callback callback) {

        if (filterRated != this.filterRated) {
            this.filterRated = filterRated;
            refreshPins();
            updateVisiblePins();
            WritableMap map = new WritableNativeMap();
            map.putArray("visiblePinnedPlaces", getVisiblePinnedPlaces());
            viewManager.pushEvent(reactContext, this, "onVisiblePinnedPlacesChanged", map);

            callback.invoke();
        }
    }

    public void setFilterParking(boolean filterParking, Callback callback) {

        if (filterParking != this.filterParking) {
            this.filterParking = filterParking;
            refreshPins();
            updateVisiblePins();
            WritableMap map = new WritableNativeMap();
            map.putArray("visiblePinnedPlaces", getVisiblePinnedPlaces());
            viewManager.pushEvent(reactContext, this, "onVisiblePinnedPlacesChanged", map);

            callback.invoke();
        }
    }

    /**
     * Replaces every PinMarker with new ones built from the data. Each entry needs
     * location.latitude and location.longitude and may have an icon. Before the map exists the
     * array is only stored, and onMapReady replays it.
     */
    public void setUserPins(ReadableArray markerData, boolean force) {
        if (markerData != null && (!markerData.equals(this.markerData) || force)) {
            this.markerData = markerData;
            // Before the map exists the pins are only stored; onMapReady replays them.
            if (this.naverMap == null) {
                return;
            }
            for (int k = 0; k < this.userPinMarkers.size(); k++) {
                ((PinMarker) this.userPinMarkers.get(k)).hide();
            }
            this.userPinMarkers = new ArrayList();
            for (int i = 0; i < markerData.size(); i++) {
                LatLng position = new LatLng(markerData.getMap(i).getMap("location").getDouble("latitude"), markerData.getMap(i).getMap("location").getDouble("longitude"));
                PinMarker pinMarker = new PinMarker(this, markerData.getMap(i).hasKey("icon") ? markerData.getMap(i).getString("icon") : null, position);
                pinMarker.show();
                this.userPinMarkers.add(pinMarker);
            }
        }
    }

    /**
     * Showing the overlay also starts location updates and both sensors; hiding it stops all
     * three. Before the map exists only the flag is stored.
     */
    public void setLocationOverlayVisible(boolean locationOverlayVisible, boolean force) {

        if (locationOverlayVisible != this.locationOverlayVisible || force) {
            this.locationOverlayVisible = locationOverlayVisible;
            if (this.naverMap != null) {
                if (this.locationOverlayVisible) {
                    naverMap.getLocationOverlay().setVisible(true);
                    this.requestLocationUpdates();
                    this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_UI);
                    this.sensorManager.registerListener(this, this.magnetometer, SensorManager.SENSOR_DELAY_UI);
                } else {
                    naverMap.getLocationOverlay().setVisible(false);
                    this.removeLocationUpdates();
                    this.sensorManager.unregisterListener(this);
                }
            }
        }
    }

    /**
     * A new order changes only how the current visiblePinMarkers are listed, so the set is
     * reported again without being recomputed.
     */
    public void setSortOrder(String sortOrder, Callback callback) {
        if (!sortOrder.equals(this.sortOrder)) {
            this.sortOrder = sortOrder;

            WritableMap map = new WritableNativeMap();
            map.putArray("visiblePinnedPlaces", getVisiblePinnedPlaces());
            viewManager.pushEvent(reactContext, this, "onVisiblePinnedPlacesChanged", map);

            callback.invoke();
        }
    }

    /**
     * Hides the previous overlays and builds one SpaceOverlay per entry, showing each as it is
     * built.
     */
    public void setCustomPins(ReadableArray customPinData, boolean force) {

        if (customPinData != null && (!customPinData.equals(this.customPinData) || force)) {

            this.customPinData = customPinData;
            for (int k = 0; k < this.customPins.size(); k++) {
                ((SpaceOverlay) this.customPins.get(k)).hide();
            }
            this.customPins = new ArrayList();
            for (int i = 0; i < customPinData.size(); i++) {

                SpaceOverlay overlay = new SpaceOverlay(this, customPinData.getMap(i));
                overlay.show();
                this.customPins.add(overlay);
            }
        }
    }

    /**
     * Objects.equals lets a null category, meaning no category filter, be compared without a null
     * check.
     */
    public void filterCategory(String category, Callback callback) {

        if (!java.util.Objects.equals(category, this.filterCategory)) {
            this.filterCategory = category;
            refreshPins();
            updateVisiblePins();
            WritableMap map = new WritableNativeMap();
            map.putArray("visiblePinnedPlaces", getVisiblePinnedPlaces());
            viewManager.pushEvent(reactContext, this, "onVisiblePinnedPlacesChanged", map);

            callback.invoke();

        }
    }

    /**
     * Stores new filters and binds posts when the map, options, loader and both initial values are
     * present.
     */
    public void setMapFilters(ReadableMap filters, boolean force) {

        if (filters != null && (!filters.equals(this.filters) || force)) {

            this.filters = filters;
            if (this.naverMap != null && this.pinnedPlacesOptions != null && this.postPlaceLoaderRef != null && this.initialCenterSet && this.initialZoomSet) {
                this.bindPostPlaces();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Turns accelerometer and magnetometer readings into a compass azimuth. Updates are applied at
     * most every 300 ms, and each one animates the overlay bearing from its current value to the
     * new azimuth over 300 ms.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Collect gravity and geomagnetic data
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values;
        }

        // Check if readings from both sensors are available
        if (gravity != null && geomagnetic != null) {

            Date now = new Date();
            if (this.lastOrientationUpdate == null || (now.getTime() - this.lastOrientationUpdate.getTime()) > 300) {
                float[] R = new float[9];
                float[] I = new float[9];

                // Get rotation matrix
                boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);

                if (success) {

                    float[] orientation = new float[3];
                    // orientation[0] is the azimuth in radians, from -π to π; for example -1.5708
                    // becomes about -90 degrees.
                    SensorManager.getOrientation(R, orientation);

                    float azimuthInRadians = orientation[0];
                    float azimuthInDegrees = (float) Math.toDegrees(azimuthInRadians);

                    // Pausing first stops the previous animation before it is given new start and
                    // end values.
                    this.bearingAnimator.pause();
                    this.bearingAnimator.setFloatValues(naverMap.getLocationOverlay().getBearing(), azimuthInDegrees);
                    this.bearingAnimator.setDuration(300);
                    this.bearingAnimator.start();

                    // While tracking heading, the camera rotates to the same azimuth.
                    if (tracksUserHeading) {
                        CameraUpdate camera = CameraUpdate.withParams(new CameraUpdateParams().rotateTo(azimuthInDegrees));
                        camera.animate(CameraAnimation.Linear);
                        naverMap.moveCamera(camera);
                    }

                    this.lastOrientationUpdate = new Date();

                }
            }
        }
    }

    /**
     * Hands the reload to pinDatabase.
     */
    public void syncPinnedPlaces() {
        this.pinDatabase.load();
    }

    /**
     * The loader is started with the current filters before it is given to the tree, and the tree
     * gets the map last. The loader and tree exist only after post_places mode.
     */
    public void bindPostPlaces() {
        this.postPlaceLoaderRef.start(this.filters);
        this.postPlaceTree.setLoader(this.postPlaceLoaderRef);
        this.postPlaceTree.setMap(naverMap);
    }

    /**
     * Takes any older copy out of its marker first, so no marker keeps a replaced object, then
     * stores the new one.
     */
    public void putUserPin(PinnedPlaceInfo newUserPin) {
        this.removePinnedPlace(newUserPin.place.entityId);
        this.pinnedPlaces.put(newUserPin.place.entityId, newUserPin);
    }

    public void setHeading(float heading) {
        CameraUpdate update = CameraUpdate.withParams(new CameraUpdateParams().rotateTo(heading));
        update.animate(CameraAnimation.Linear);
        naverMap.moveCamera(update);
    }

    /**
     * Hides and forgets every old search marker, adds each new place, then rebuilds the snapshot
     * and shows every new marker, whatever the current places mode. Places that addSearchPlace
     * rejects are dropped without notice.
     */
    public void setSearchedPlaces(ReadableArray data) {

        NumberedPlaceMarker[] oldMarkers = (NumberedPlaceMarker[]) this.numberedMarkerSet.toArray(new NumberedPlaceMarker[this.numberedMarkerSet.size()]);
        for (int j = 0; j < oldMarkers.length; j++) {
            oldMarkers[j].hide();
        }

        this.numberedMarkers.clear();
        this.numberedMarkerSet = new HashSet();

        for (int i = 0; i < data.size(); i++) {
            NumberedPlace place = new NumberedPlace(data.getMap(i));
            this.addSearchPlace(place);
        }

        this.numberedMarkerSet = new HashSet(this.numberedMarkers.values());
        NumberedPlaceMarker[] newMarkers = (NumberedPlaceMarker[]) this.numberedMarkerSet.toArray(new NumberedPlaceMarker[this.numberedMarkerSet.size()]);
        for (int i = 0; i < newMarkers.length; i++) {
            newMarkers[i].show();
        }
    }

    /**
     * Acts only on change. Turning tracking on with a known overlay position jumps the camera
     * there, using the same zoom floor as focusUserPin: a zoom of 10 becomes 14.484912544107592.
     */
    public void setTracksUser(boolean tracksUser) {
        if (this.tracksUser != tracksUser) {
            this.tracksUser = tracksUser;
            if (this.naverMap != null && this.tracksUser && this.naverMap.getLocationOverlay().getPosition() != null) {
                double currentZoom = this.naverMap.getCameraPosition().zoom;
                double zoom = currentZoom < 14.484912544107592 ? 14.484912544107592 : currentZoom;
                CameraUpdate update = CameraUpdate.scrollAndZoomTo(this.naverMap.getLocationOverlay().getPosition(), zoom);
                update.animate(CameraAnimation.Linear);
                naverMap.moveCamera(update);
            }
        }
    }

    /**
     * Rotates the camera to the overlay's current bearing at once; after that onSensorChanged
     * keeps it turning while the flag is set.
     */
    public void setTracksUserHeading(boolean tracksUserHeading) {
        this.tracksUserHeading = tracksUserHeading;
        if (this.naverMap != null) {
            if (tracksUserHeading) {
                CameraUpdate camera = CameraUpdate.withParams(new CameraUpdateParams().rotateTo(this.naverMap.getLocationOverlay().getBearing()));
                camera.animate(CameraAnimation.Linear);
                naverMap.moveCamera(camera);
            }
        }
    }

    /**
     * The first item for an entityId is kept, and later ones are ignored.
     */
    public void cachePostPlace(PlaceItem item) {
        if (this.postPlaces.get(item.place.entityId) == null) {
            this.postPlaces.put(item.place.entityId, item);
        }
    }

    /**
     * Uses the same key rule as addPinToGroup. The marker's selection is always cleared. A marker
     * holding several places only loses this pin, while a single-place marker is hidden and
     * unindexed. A marker that no longer holds the pin is left as it is.
     */
    public void updatePinnedPlaceMarker(PinnedPlaceInfo pin) {

        PlaceMarker marker = null;

        String markerKey = pin.place.spaceId > 0 ? String.format("space:%d", pin.place.spaceId) : String.format("location:%s", pin.place.entityId);
        marker = (PlaceMarker) this.pinMarkers.get(markerKey);

        if (marker != null && marker.places.contains(pin)) {

            marker.setSelected(false);

            if (marker.places.size() > 1) {
                marker.removePlace(pin);
                marker.updateMarker();
            } else {

                // The marker leaves the map, the index and pinMarkers together, so the next
                // snapshot of pinMarkers no longer contains it.
                marker.removeMarker();
                pinnedPlaceIndex.remove(marker);
                this.pinMarkers.remove(markerKey);

            }
        }
    }

    /**
     * Returns false when a place could not be added. Under a space key that happens when the
     * existing marker's add call refuses it; under a location key it happens whenever a marker
     * already exists. New markers are not shown here.
     */
    boolean addSearchPlace(NumberedPlace numberedPlace) {

        NumberedPlaceMarker marker = null;
        boolean success = true;

        if (numberedPlace.place.spaceId > 0) {

            marker = (NumberedPlaceMarker) this.numberedMarkers.get("space:" + numberedPlace.place.spaceId);
            if (marker == null) {
                marker = new NumberedPlaceMarker(this, numberedPlace);
                this.numberedMarkers.put("space:" + numberedPlace.place.spaceId, marker);
            } else {
                if (marker.add(numberedPlace)) {
                    marker.refresh();
                } else {
                    success = false;
                }
            }

        } else {

            marker = (NumberedPlaceMarker) this.numberedMarkers.get("location:" + numberedPlace.place.entityId);
            if (marker == null) {
                marker = new NumberedPlaceMarker(this, numberedPlace);
                this.numberedMarkers.put("location:" + numberedPlace.place.entityId, marker);
            } else {
                success = false;
            }
        }

        return success;
    }


    /**
     * A null userPin means the pin was removed, so the place named by params "eid" is deleted from
     * the database and from memory. Otherwise params becomes the place, the userPin fields are
     * copied in, and the result is upserted, regrouped and reselected if it was selected. Both
     * paths end with emitPinnedPlacesChanged.
     */
    public void handleUserPinUpdate(ReadableMap params) {

        ReadableMap pinObject = params.getMap("userPin");

        if (pinObject == null) {


            PinnedPlaceInfo pin = (PinnedPlaceInfo) this.pinnedPlaces.get(params.getString("eid"));
            if (pin != null) {
                SQLiteDatabase db = this.pinDatabase.openDatabase();
                this.pinDatabase.deletePlace(db, pin.place.entityId, null);
                this.pinDatabase.closeDatabase(db);
                this.removePinnedPlace(pin.place.entityId);
            }

        } else {

            WritableMap data = new WritableNativeMap();

            data.putMap("place", params);
            data.putString("memo", pinObject.getString("memo"));
            data.putString("linkUrl", pinObject.getString("linkUrl"));
            data.putInt("createdAtInSeconds", pinObject.getInt("createdAtInSeconds"));
            data.putString("mode", pinObject.getString("mode"));
            data.putDouble("rating", pinObject.getDouble("rating"));
            data.putString("ratingOld", pinObject.getString("ratingOld"));
            data.putInt("ratedAtInSeconds", pinObject.getInt("ratedAtInSeconds"));

            PinnedPlaceInfo pin = new PinnedPlaceInfo(data);

            SQLiteDatabase db = this.pinDatabase.openDatabase();
            this.pinDatabase.upsertPlace(db, pin);
            this.pinDatabase.closeDatabase(db);

            // Same key rule as addPinToGroup.
            String markerKey = pin.place.spaceId > 0 ? "space:" + pin.place.spaceId : "location:" + pin.place.entityId;
            PlaceMarker marker = (PlaceMarker) this.pinMarkers.get(markerKey);

            // Worked out before putUserPin, because that call clears the marker's selection and
            // may drop a single-place marker entirely.
            boolean selected = marker != null && marker.isSelected() && marker.getSelectedIndex() >= 0 && ((PinnedPlaceInfo) marker.places.get(marker.getSelectedIndex())).place.entityId.equals(pin.place.entityId);
            this.putUserPin(pin);
            // The updated pin is grouped even if the current filters would hide it.
            this.addPinToGroup(pin);

            if (selected) {

                int index = -1;
                // Looked up again, because the marker from before the update may have been
                // replaced by a new one.
                PlaceMarker selectedMarker = (PlaceMarker) this.pinMarkers.get(markerKey);

                if (selectedMarker != null) {
                    for (int k = 0; k < selectedMarker.places.size(); k++) {
                        PinnedPlaceInfo place = (PinnedPlaceInfo) selectedMarker.places.get(k);
                        if (place.place.entityId.equals(pin.place.entityId)) {
                            index = k;
                            break;
                        }
                    }
                    if (index >= 0) {
                        selectedMarker.setSelected(true);
                        selectedMarker.setSelectedIndex(index);
                        this.selectedPinMarker = selectedMarker;
                        this.selectedPinnedPlace = (PinnedPlaceInfo) selectedMarker.places.get(index);
                    }
                }
            }
        }

        this.emitPinnedPlacesChanged();
    }

    /**
     * Same lookup and selection as focusUserPin, but the place is selected at once, with no camera
     * move and no event.
     */
    public void focusUserPinQuiet(int space_id, String place_key) {
        if (selectedPinMarker != null) {
            selectedPinMarker.setSelected(false);
            selectedPinMarker = null;
            selectedPinnedPlace = null;
        }
        if (selectedNumberedMarker != null) {
            selectedNumberedMarker.setSelected(false);
            selectedNumberedMarker = null;
            selectedNumberedPlace = null;
        }
        PlaceMarker marker = space_id > 0 ? (PlaceMarker) this.pinMarkers.get("space:" + space_id) : (PlaceMarker) pinMarkers.get("location:" + place_key);
        if (marker != null) {
            int index = -1;
            for (int k = 0; k < marker.places.size(); k++) {
                PinnedPlaceInfo info = (PinnedPlaceInfo) marker.places.get(k);
                if (info.place.entityId.equals(place_key)) {
                    index = k;
                    break;
                }
            }
            if (index >= 0) {
                marker.setSelected(true);
                marker.setSelectedIndex(index);
                this.selectedPinMarker = marker;
                this.selectedPinnedPlace = (PinnedPlaceInfo) marker.places.get(index);
            }
        }
    }

    /**
     * Turns the content bounds into screen points and back into coordinates, wraps them into
     * normal latitude and longitude ranges, and queries the pin index with the north-west and
     * south-east corners. Needs naverMap.
     */
    void updateVisiblePins() {

        Projection proj = naverMap.getProjection();
        LatLngBounds bounds = naverMap.getContentBounds();
        PointF point1 = proj.toScreenLocation(bounds.getNorthWest());
        PointF point2 = proj.toScreenLocation(bounds.getSouthEast());
        LatLng latLng1 = proj.fromScreenLocation(point1);
        LatLng latLng2 = proj.fromScreenLocation(point2);
        ArrayList visibleMarkers = this.pinnedPlaceIndex.query(new ViewportBounds(latLng1.wrap().latitude, latLng1.wrap().longitude, latLng2.wrap().latitude, latLng2.wrap().longitude));
        this.visiblePinMarkers = new HashSet(visibleMarkers);
    }

    /**
     * Quiet counterpart of focusPostPin: it focuses the cluster directly, with no camera move and
     * no event.
     */
    public void focusPostPinQuiet(int space_id, String place_key) {

        if (selectedPostMarker != null) {
            selectedPostMarker.setFocused(false);
            selectedPostMarker = null;
            selectedPostPlace = null;
        }
        if (selectedNumberedMarker != null) {
            selectedNumberedMarker.setSelected(false);
            selectedNumberedMarker = null;
            selectedNumberedPlace = null;
        }
        ClusterMarker marker = space_id > 0 ? (ClusterMarker) this.postClusters.get("space:" + space_id) : ((ClusterMarker) postClusters.get("location:" + place_key));
        if (marker != null) {
            int index = -1;
            for (int k = 0; k < marker.items.size(); k++) {
                PlaceItem info = (PlaceItem) marker.items.get(k);
                if (info.place.entityId.equals(place_key)) {
                    index = k;
                    break;
                }
            }
            if (index >= 0) {
                marker.setFocused(true);
                marker.setSelectedIndex(index);
                this.selectedPostMarker = marker;
                this.selectedPostPlace = (PlaceItem) marker.items.get(index);
            }
        }
    }

    // Collects the pins of the visible markers, sorted by distance from the selected pin
    WritableArray getVisibleUserPins() {

        // Calculate distance for each pin from the selected marker's position
        LatLng latlng = this.selectedPinMarker.position;
        // Gathers every place from every visible marker, not one entry per marker.
        ArrayList<PinnedPlaceInfo> sortedPins = new ArrayList();

        PlaceMarker[] markers = (PlaceMarker[]) this.visiblePinMarkers.toArray(new PlaceMarker[this.visiblePinMarkers.size()]);
        for (int j = 0; j < markers.length; j++) {
            PlaceMarker m = markers[j];
            for (int k = 0; k < m.places.size(); k++) {

                PinnedPlaceInfo info = (PinnedPlaceInfo) m.places.get(k);
                float resultDistance[] = new float[1];
                LatLng placeCoordinate = info.place.location;

                Location.distanceBetween(placeCoordinate.latitude, placeCoordinate.longitude, latlng.latitude, latlng.longitude, resultDistance);

                int distance = Math.round(resultDistance[0]);

                // The distance is written onto the shared place object, so each later listing
                // overwrites it; for example 1234.6 m is stored as 1235.
                info.place.distance = distance;

                sortedPins.add(info);
            }

        }

        // Sort pins by distance from the selected pin coordinate (ascending order)
        Collections.sort(sortedPins, new Comparator<PinnedPlaceInfo>() {
            @Override
            public int compare(PinnedPlaceInfo pin1, PinnedPlaceInfo pin2) {
                if (pin1.place.distance < pin2.place.distance) {
                    return -1;
                } else if (pin1.place.distance > pin2.place.distance) {
                    return 1;
                }
                return 0;
            }
        });

        // Take at most 100 pins after sorting
        WritableArray visiblePlaces = new WritableNativeArray();
        // Only the 100 nearest places are sent; with 250 visible places, 150 are left out.
        for (int i = 0; i < Math.min(sortedPins.size(), 100); i++) {
            visiblePlaces.pushMap((sortedPins.get(i)).toWritableMap());
        }

        return visiblePlaces;
    }

    /**
     * Returns false when there is no current activity.
     */
    public boolean hasPermission(String permission) {
        // The cast requires the current activity to be a PermissionAwareActivity.
        PermissionAwareActivity activity = (PermissionAwareActivity) this.reactContext.getCurrentActivity();
        if (activity == null) {
            return false;
        }
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Collects the pins of the visible markers, sorted by the current sort order
    WritableArray getVisiblePinnedPlaces() {

        // Calculate distance for each pin from the camera target
        LatLng latlng = naverMap.getCameraPosition().target;
        // Distances here are measured from the camera target, not from a selected pin, and every
        // entry gets one whatever the sort order.
        ArrayList<PinnedPlaceInfo> sortedPins = new ArrayList();

        PlaceMarker[] markers = (PlaceMarker[]) this.visiblePinMarkers.toArray(new PlaceMarker[this.visiblePinMarkers.size()]);
        for (int j = 0; j < markers.length; j++) {
            PlaceMarker m = markers[j];
            for (int k = 0; k < m.places.size(); k++) {

                PinnedPlaceInfo info = (PinnedPlaceInfo) m.places.get(k);
                float resultDistance[] = new float[1];
                LatLng placeCoordinate = info.place.location;

                Location.distanceBetween(placeCoordinate.latitude, placeCoordinate.longitude, latlng.latitude, latlng.longitude, resultDistance);

                int distance = Math.round(resultDistance[0]);

                info.place.distance = distance;

                sortedPins.add(info);
            }

        }

        // Sort by distance, by name, or newest first
        if (sortOrder.equals("distance")) {
            Collections.sort(sortedPins, new Comparator<PinnedPlaceInfo>() {
                @Override
                public int compare(PinnedPlaceInfo pin1, PinnedPlaceInfo pin2) {
                    if (pin1.place.distance < pin2.place.distance) {
                        return -1;
                    } else if (pin1.place.distance > pin2.place.distance) {
                        return 1;
                    }
                    return 0;
                }
            });

        } else if (sortOrder.equals("alphabetical")) {
            Collections.sort(sortedPins, new Comparator<PinnedPlaceInfo>() {
                @Override
                public int compare(PinnedPlaceInfo pin1, PinnedPlaceInfo pin2) {
                    return pin1.place.placeName.compareToIgnoreCase(pin2.place.placeName);
                }
            });

        } else {
            Collections.sort(sortedPins, new Comparator<PinnedPlaceInfo>() {
                @Override
                public int compare(PinnedPlaceInfo pin1, PinnedPlaceInfo pin2) {
                    if (pin1.createdAt.after(pin2.createdAt)) {
                        return -1;
                    } else if (pin1.createdAt.before(pin2.createdAt)) {
                        return 1;
                    }
                    return 0;
                }
            });
        }

        // Take at most 100 pins after sorting
        WritableArray visiblePlaces = new WritableNativeArray();
        // The limit is applied after sorting, so it keeps the first 100 in the chosen order.
        for (int i = 0; i < Math.min(sortedPins.size(), 100); i++) {
            visiblePlaces.pushMap((sortedPins.get(i)).toWritableMap());
        }

        return visiblePlaces;
    }

    /**
     * Each selection is cleared through the wrapper stored as its native marker's tag; a selection
     * whose marker field is null is left in place.
     */
    public void clearSelection() {
        if (this.selectedPinMarker != null && this.selectedPinMarker.marker != null) {
            ((PlaceMarker) this.selectedPinMarker.marker.getTag()).setSelected(false);
            this.selectedPinMarker = null;
            this.selectedPinnedPlace = null;
        }
        if (this.selectedNumberedMarker != null && this.selectedNumberedMarker.marker != null) {
            ((NumberedPlaceMarker) this.selectedNumberedMarker.marker.getTag()).setSelected(false);
            this.selectedNumberedMarker = null;
            this.selectedNumberedPlace = null;
        }
        if (this.selectedPostMarker != null && this.selectedPostMarker.marker != null) {
            ((ClusterMarker) this.selectedPostMarker.marker.getTag()).setFocused(false);
            this.selectedPostMarker = null;
            this.selectedPostPlace = null;
        }
    }

    /**
     * Queries postClusterIndex for the current viewport on every call, instead of using a cached
     * set, and measures distances from selectedPostMarker, which must be set.
     */
    WritableArray getVisiblePostPlaces() {

        // Calculate distance for each post from the selected marker's position
        LatLng latlng = this.selectedPostMarker.position;
        ArrayList<PlaceItem> sortedPins = new ArrayList();

        Projection projection = naverMap.getProjection();
        LatLngBounds bounds = naverMap.getContentBounds();
        PointF topLeftPoint = projection.toScreenLocation(bounds.getNorthWest());
        PointF bottomRightPoint = projection.toScreenLocation(bounds.getSouthEast());
        LatLng topLeftCoord = projection.fromScreenLocation(topLeftPoint);
        LatLng bottomRightCoord = projection.fromScreenLocation(bottomRightPoint);

        ArrayList<ClusterMarker> visibleClusters = this.postClusterIndex.query(new ViewportBounds(topLeftCoord.wrap().latitude, topLeftCoord.wrap().longitude, bottomRightCoord.wrap().latitude, bottomRightCoord.wrap().longitude));
        for (int i = 0; i < visibleClusters.size(); i++) {
            ClusterMarker m = visibleClusters.get(i);
            for (int j = 0; j < m.items.size(); j++) {

                PlaceItem info = (PlaceItem) m.items.get(j);
                float resultDistance[] = new float[1];
                LatLng placeCoordinate = info.place.location;

                Location.distanceBetween(placeCoordinate.latitude, placeCoordinate.longitude, latlng.latitude, latlng.longitude, resultDistance);

                int distance = Math.round(resultDistance[0]);

                info.place.distance = distance;

                sortedPins.add(info);
            }

        }

        // Sort pins by distance from the selected pin coordinate (ascending order)
        Collections.sort(sortedPins, new Comparator<PlaceItem>() {
            @Override
            public int compare(PlaceItem pin1, PlaceItem pin2) {
                if (pin1.place.distance < pin2.place.distance) {
                    return -1;
                } else if (pin1.place.distance > pin2.place.distance) {
                    return 1;
                }
                return 0;
            }
        });

        // Take the nearest 100 pins after sorting by distance
        WritableArray visiblePlaces = new WritableNativeArray();
        // As with pins, only the 100 nearest items are sent.
        for (int i = 0; i < Math.min(sortedPins.size(), 100); i++) {
            visiblePlaces.pushMap((sortedPins.get(i)).toMap());
        }

        return visiblePlaces;
    }

    /**
     * Drops the search selection, hides every search marker and empties both search collections.
     */
    public void clearSearchPlaces() {
        this.selectedNumberedPlace = null;
        this.selectedNumberedMarker = null;

        NumberedPlaceMarker[] markers = (NumberedPlaceMarker[]) this.numberedMarkerSet.toArray(new NumberedPlaceMarker[this.numberedMarkerSet.size()]);
        for (int i = 0; i < markers.length; i++) {
            markers[i].hide();
        }

        this.numberedMarkers.clear();
        this.numberedMarkerSet = new HashSet();
    }


    /**
     * Like zoomOut, this animates linearly and needs naverMap.
     */
    public void zoomIn() {
        CameraUpdate camera = CameraUpdate.zoomIn();
        camera.animate(CameraAnimation.Linear);
        this.naverMap.moveCamera(camera);
    }

}
