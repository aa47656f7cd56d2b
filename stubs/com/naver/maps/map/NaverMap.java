// Stand-in for the Naver Maps SDK's NaverMap (a renderer, not rebuilt): it keeps a camera that
// each CameraUpdate moves, tells its listeners, projects with Web Mercator, gives the covering
// tile ids and keeps its overlays.
package com.naver.maps.map;

import android.graphics.PointF;

import com.naver.maps.geometry.LatLng;
import com.naver.maps.geometry.LatLngBounds;
import com.naver.maps.map.overlay.LocationOverlay;
import com.naver.maps.map.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

public class NaverMap {
    static final double MIN_ZOOM = 0;
    static final double MAX_ZOOM = 21;
    private static final int REASON_DEVELOPER = 0;

    public interface OnCameraChangeListener {
        void onCameraChange(int reason, boolean animated);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(PointF point, LatLng coord);
    }

    private final MapView view;
    private CameraPosition camera;
    private final Projection projection = new Projection(this);
    private final UiSettings uiSettings = new UiSettings();
    private final LocationOverlay locationOverlay = new LocationOverlay();
    private final List<OnCameraChangeListener> changeListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private OnMapClickListener mapClickListener;
    private boolean indoorEnabled;
    public final List<Overlay> overlays = new ArrayList<>();

    NaverMap(MapView view, NaverMapOptions options) {
        this.view = view;
        this.camera = options.camera;
        locationOverlay.setMap(this);
        locationOverlay.setVisible(false);
    }

    int width() {
        return view.getWidth();
    }

    int height() {
        return view.getHeight();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public LatLngBounds getContentBounds() {
        LatLng topLeft = projection.fromScreenLocation(new PointF(0, 0));
        LatLng bottomRight = projection.fromScreenLocation(new PointF(width(), height()));
        return new LatLngBounds(new LatLng(bottomRight.latitude, topLeft.longitude), new LatLng(topLeft.latitude, bottomRight.longitude));
    }

    /** The tiles at the camera's whole zoom that the view shows. */
    public long[] getCoveringTileIds() {
        int zoom = (int) Math.floor(camera.zoom);
        double scale = Math.pow(2, camera.zoom - zoom) * 256;
        double centerX = Projection.worldX(camera.target.longitude, camera.zoom);
        double centerY = Projection.worldY(camera.target.latitude, camera.zoom);
        int max = (1 << zoom) - 1;
        int x0 = Math.max(0, (int) Math.floor((centerX - width() / 2.0) / scale));
        int x1 = Math.min(max, (int) Math.floor((centerX + width() / 2.0) / scale));
        int y0 = Math.max(0, (int) Math.floor((centerY - height() / 2.0) / scale));
        int y1 = Math.min(max, (int) Math.floor((centerY + height() / 2.0) / scale));
        List<Long> ids = new ArrayList<>();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                ids.add(TileId.of(zoom, x, y));
            }
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    public LocationOverlay getLocationOverlay() {
        return locationOverlay;
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        // The camera jumps straight to the result, and the finish callback and idle listeners run
        // at once inside this call. The SDK runs them when the move ends.
        move(update.apply(camera), REASON_DEVELOPER, update.animation != null);
        if (update.finishCallback != null) {
            update.finishCallback.onCameraUpdateFinish();
        }
        for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) {
            listener.onCameraIdle();
        }
    }

    private void move(CameraPosition position, int reason, boolean animated) {
        camera = position;
        for (OnCameraChangeListener listener : new ArrayList<>(changeListeners)) {
            listener.onCameraChange(reason, animated);
        }
    }

    void scrollByGesture(float dx, float dy) {
        LatLng target = projection.fromScreenLocation(new PointF(width() / 2f + dx, height() / 2f + dy));
        move(new CameraPosition(target, camera.zoom, camera.bearing), CameraUpdate.REASON_GESTURE, false);
    }

    void gestureEnded() {
        for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) {
            listener.onCameraIdle();
        }
    }

    void tap(PointF point) {
        // Overlays are not hit-tested: every tap goes to the map click listener, while the SDK
        // first offers it to a tapped overlay's listener.
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point, projection.fromScreenLocation(point));
        }
    }

    public void setIndoorEnabled(boolean enabled) {
        // Only stored: nothing here draws indoor maps.
        indoorEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void addOnCameraChangeListener(OnCameraChangeListener listener) {
        changeListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }
}
