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

    public static CameraUpdate scrollAndZoomTo(LatLng target, double zoom) {
        return new CameraUpdate(target, zoom, 0, null);
    }

    public static CameraUpdate scrollTo(LatLng target) {
        return new CameraUpdate(target, null, 0, null);
    }

    public static CameraUpdate withParams(CameraUpdateParams params) {
        return new CameraUpdate(null, null, 0, params);
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, null, 1, null);
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(null, null, -1, null);
    }

    public static CameraUpdate zoomTo(double zoom) {
        return new CameraUpdate(null, zoom, 0, null);
    }

    /**
     * Only records the animation. NaverMap.moveCamera here jumps straight to the new position and
     * reports it as animated, while the SDK moves the camera over time.
     */
    public CameraUpdate animate(CameraAnimation animation) {
        this.animation = animation;
        return this;
    }

    public CameraUpdate finishCallback(FinishCallback callback) {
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
