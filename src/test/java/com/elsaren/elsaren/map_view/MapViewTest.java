/*
 * Tests the Naver map view as JavaScript drives it: initial camera props, module commands,
 * touches, preview pins, tappable space polygons, and the user-location, follow and heading modes.
 * Each test builds a MapHost, sets props through its manager or calls the module with MapHost.TAG,
 * idles, and then checks the naverMap camera, its overlays and the events sent. Sensors and
 * locations come from Robolectric shadows, and the activity lifecycle is driven through the
 * controller to check when the sensor listener is registered.
 */
package com.elsaren.elsaren.map_view;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.elsaren.elsaren.Js;
import com.facebook.react.bridge.ReadableMap;
import com.naver.maps.map.CameraPosition;
import com.naver.maps.map.overlay.Overlay;
import com.naver.maps.map.overlay.PolygonOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    @Test
    public void theMapBecomesReadyAtTheInitialCameraAndSaysSo() {
        MapHost map = new MapHost();
        // The initial props are set before ready, so the map comes up at them.
        map.manager.setInitialCenterCoordinate(map.view, Js.map("{\"latitude\": 37.5, \"longitude\": 127.0}"));
        map.manager.setInitialZoomLevel(map.view, 15);
        map.ready();
        assertNotNull(map.js.event("onMapReady"));
        CameraPosition camera = map.view.naverMap.getCameraPosition();
        assertEquals(37.5, camera.target.latitude, 1e-9);
        assertEquals(127.0, camera.target.longitude, 1e-9);
        assertEquals(15, camera.zoom, 1e-9);
    }

    @Test
    public void commandsMoveTheCameraAndReportEachMove() {
        MapHost map = new MapHost().ready();
        double zoom = map.view.naverMap.getCameraPosition().zoom;
        map.module.zoomIn(MapHost.TAG);
        Js.idle();
        // Each zoom step is one level: in once, then out twice, ends one level below the start.
        assertEquals(zoom + 1, map.view.naverMap.getCameraPosition().zoom, 1e-9);
        map.module.zoomOut(MapHost.TAG);
        map.module.zoomOut(MapHost.TAG);
        Js.idle();
        assertEquals(zoom - 1, map.view.naverMap.getCameraPosition().zoom, 1e-9);
        // zoomTo, setHeading and goToLocation are queued before a single idle, and each changes
        // its own part of the camera.
        map.module.zoomTo(MapHost.TAG, 12);
        map.module.setHeading(MapHost.TAG, 90);
        map.module.goToLocation(MapHost.TAG, Js.map("{\"latitude\": 35.0, \"longitude\": 129.0}"));
        Js.idle();
        CameraPosition camera = map.view.naverMap.getCameraPosition();
        assertEquals(12, camera.zoom, 1e-9);
        assertEquals(90, camera.bearing, 1e-9);
        assertEquals(35.0, camera.target.latitude, 1e-9);
        // The last change event reflects this final move together with the heading left by
        // setHeading.
        map.module.goToLocationAndZoom(MapHost.TAG, Js.map("{\"latitude\": 36.0, \"longitude\": 128.0}"), 9);
        Js.idle();
        assertEquals(9, map.view.naverMap.getCameraPosition().zoom, 1e-9);

        ReadableMap change = map.js.event("onCoordinateChange");
        // Moves driven by commands report gesture as false.
        assertFalse(change.getBoolean("gesture"));
        assertEquals(36.0, change.getMap("coordinate").getDouble("latitude"), 1e-9);
        assertEquals(9, change.getDouble("zoomLevel"), 1e-9);
        assertEquals(90, change.getDouble("heading"), 1e-9);
        // Seven moves were made (zoomIn, two zoomOut, zoomTo, setHeading, goToLocation,
        // goToLocationAndZoom), and each gives exactly one change and one complete event. The
        // visible pinned places event may fire more often.
        assertEquals(7, map.js.count("onCoordinateChange"));
        assertEquals(7, map.js.count("onCoordinateChangeComplete"));
        assertTrue(map.js.count("onVisiblePinnedPlacesChanged") >= 7);
    }

    /**
     * Dispatches a one-pointer touch at view coordinates, with the down time and event time both
     * set to now and no meta state.
     */
    private static void touch(PlaceMapView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aTapSendsItsCoordinateAndADragIsAGesture() {
        MapHost map = new MapHost().ready();
        CameraPosition camera = map.view.naverMap.getCameraPosition();
        // A tap at the centre of the 1080x1920 view, 540,960, must map to the camera target.
        touch(map.view, MotionEvent.ACTION_DOWN, 540, 960);
        touch(map.view, MotionEvent.ACTION_UP, 540, 960);
        ReadableMap tapped = map.js.event("onCoordinateTapped").getMap("coordinate");
        assertEquals(camera.target.latitude, tapped.getDouble("latitude"), 1e-6);
        assertEquals(camera.target.longitude, tapped.getDouble("longitude"), 1e-6);

        touch(map.view, MotionEvent.ACTION_DOWN, 540, 960);
        // Moving 100 px to the left drags the map, so the target's longitude must grow and the
        // change must be marked as a gesture.
        touch(map.view, MotionEvent.ACTION_MOVE, 440, 960);
        touch(map.view, MotionEvent.ACTION_UP, 440, 960);
        assertTrue(map.js.event("onCoordinateChange").getBoolean("gesture"));
        assertTrue(map.view.naverMap.getCameraPosition().target.longitude > camera.target.longitude);
    }

    @Test
    public void previewPinsAreShownAndReplaced() {
        // PinMarker holds its context statically, so it is reset before this view is built.
        PinMarker.setReactContext(null); // as for the app's first map view
        MapHost map = new MapHost();
        // The pins are set before ready, one with an icon and one without.
        map.manager.setPreviewPins(map.view, Js.array("[{\"location\": {\"latitude\": 37.5, \"longitude\": 127.0}, \"icon\": \"search_01\"},"
                + " {\"location\": {\"latitude\": 37.6, \"longitude\": 127.1}}]"));
        map.ready();
        assertEquals(2, map.markers().size());
        // Setting pins again replaces the whole set rather than adding to it.
        map.manager.setPreviewPins(map.view, Js.array("[{\"location\": {\"latitude\": 37.7, \"longitude\": 127.2}}]"));
        assertEquals(1, map.markers().size());
        assertEquals(37.7, map.markers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void aTappedSpaceIsHighlightedAndReported() {
        MapHost map = new MapHost().ready();
        String points = "\"points\": [{\"latitude\": 37.5, \"longitude\": 127.0}, {\"latitude\": 37.6, \"longitude\": 127.0}, {\"latitude\": 37.6, \"longitude\": 127.1}]";
        // Two spaces share one triangle and differ only in type and id.
        map.manager.setSpaces(map.view, Js.array("[{\"type\": \"room\", \"id\": 1, " + points + "}, {\"type\": \"hall\", \"id\": 2, " + points + "}]"));
        List<PolygonOverlay> spaces = new ArrayList<>();
        for (Overlay overlay : map.view.naverMap.overlays) {
            if (overlay instanceof PolygonOverlay) spaces.add((PolygonOverlay) overlay);
        }
        assertEquals(2, spaces.size());
        // The colour is read before and after performClick: a tapped space changes colour, and
        // tapping the other one gives the first back its old colour, so only one space is
        // highlighted at a time.
        int dim = spaces.get(0).getColor();
        spaces.get(0).performClick();
        int bright = spaces.get(0).getColor();
        assertNotEquals(dim, bright);
        spaces.get(1).performClick();
        assertEquals(dim, spaces.get(0).getColor());
        assertEquals(bright, spaces.get(1).getColor());
        // The event carries the type and id of the space tapped last.
        ReadableMap tapped = map.js.event("onSpaceTapped");
        assertEquals("hall", tapped.getString("spaceType"));
        assertEquals(2, tapped.getInt("spaceId"));
    }

    /**
     * Builds a GPS fix stamped with the current wall-clock time and elapsed-realtime nanos.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void theUserLocationIsShownFollowedAndTurnedWith() {
        MapHost map = new MapHost();
        ShadowSensorManager sensors = shadowOf((SensorManager) map.js.activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors must exist before the view can register for heading.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        shadowOf(map.js.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) map.js.activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map.ready();
        // A pause and resume while heading tracking is off must leave no sensor listener on the
        // view.
        map.js.controller.pause().resume();
        assertFalse(sensors.hasListener(map.view));

        map.manager.setShowsUserLocation(map.view, true);
        // Turning on showsUserLocation makes the location overlay visible, and the next simulated
        // fix moves the overlay.
        assertTrue(map.view.naverMap.getLocationOverlay().isVisible());
        locations.simulateLocation(at(37.4, 127.2));
        Js.idle();
        assertEquals(37.4, map.view.naverMap.getLocationOverlay().getPosition().latitude, 1e-9);

        map.manager.setTracksUser(map.view, true);
        // Turning on tracking centres the camera on the last fix at once.
        assertEquals(37.4, map.view.naverMap.getCameraPosition().target.latitude, 1e-9);
        // Updates come at the request's interval.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        // After 11 seconds this second fix is delivered and the camera follows it.
        locations.simulateLocation(at(37.45, 127.25));
        Js.idle();
        assertEquals(37.45, map.view.naverMap.getCameraPosition().target.latitude, 1e-9);

        map.manager.setTracksUserHeading(map.view, true);
        // With gravity along z and a field of (30, 0, -40), the rotation matrix rows come out as
        // (0,-1,0), (1,0,0) and (0,0,1). atan2(-1, 0) then gives an azimuth of -90 degrees, which
        // the bearing must match to within 1 degree.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.8f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{30f, 0f, -40f}).build());
        Js.idle();
        assertEquals(-90, map.view.naverMap.getCameraPosition().bearing, 1);

        map.js.controller.pause();
        // Pausing removes the sensor listener, and resuming adds it back.
        assertFalse(sensors.hasListener(map.view));
        map.js.controller.resume();
        assertTrue(sensors.hasListener(map.view));
        map.js.controller.pause().stop().destroy();
        // A host resume sent after destroy must not register the listener again.
        map.js.activity.getReactContext().onHostResume(map.js.activity);
        assertFalse(sensors.hasListener(map.view));
    }
}
