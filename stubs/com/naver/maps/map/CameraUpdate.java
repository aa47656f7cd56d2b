// Stand-in for the Naver Maps SDK's CameraUpdate: how a camera move changes the position.
package com.naver.maps.map;

import com.naver.maps.geometry.LatLng;

public class CameraUpdate {
    public static final int REASON_GESTURE = -1;

    public interface FinishCallback {
        void onCameraUpdateFinish();
    }

    private final LatLng target;
    private final Double zoom;
    private final double zoomBy;
    private final CameraUpdateParams params;
    CameraAnimation animation;
    FinishCallback finishCallback;

    private CameraUpdate(LatLng target, Double zoom, double zoomBy, CameraUpdateParams params) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
        this.params = params;
    }

    /** scrollAndZoomTo. */
    public static CameraUpdate q(LatLng target, double zoom) {
        return new CameraUpdate(target, zoom, 0, null);
    }

    /** scrollTo. */
    public static CameraUpdate s(LatLng target) {
        return new CameraUpdate(target, null, 0, null);
    }

    /** withParams. */
    public static CameraUpdate u(CameraUpdateParams params) {
        return new CameraUpdate(null, null, 0, params);
    }

    /** zoomIn. */
    public static CameraUpdate w() {
        return new CameraUpdate(null, null, 1, null);
    }

    /** zoomOut. */
    public static CameraUpdate x() {
        return new CameraUpdate(null, null, -1, null);
    }

    /** zoomTo. */
    public static CameraUpdate y(double zoom) {
        return new CameraUpdate(null, zoom, 0, null);
    }

    /** animate. */
    public CameraUpdate g(CameraAnimation animation) {
        this.animation = animation;
        return this;
    }

    /** finishCallback. */
    public CameraUpdate o(FinishCallback callback) {
        this.finishCallback = callback;
        return this;
    }

    CameraPosition apply(CameraPosition from) {
        LatLng newTarget = target != null ? target : from.target;
        double newZoom = (zoom != null ? zoom : from.zoom) + zoomBy;
        newZoom = Math.max(NaverMap.MIN_ZOOM, Math.min(NaverMap.MAX_ZOOM, newZoom));
        CameraPosition moved = new CameraPosition(newTarget, newZoom, from.bearing);
        return params != null ? params.apply(moved) : moved;
    }
}
