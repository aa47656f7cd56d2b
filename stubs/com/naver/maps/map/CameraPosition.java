// Stand-in for the Naver Maps SDK's CameraPosition.
package com.naver.maps.map;

import com.naver.maps.geometry.LatLng;

/**
 * Holds no tilt, unlike the Naver Maps CameraPosition.
 */
public class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double bearing;

    public CameraPosition(LatLng target, double zoom, double bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }
}
