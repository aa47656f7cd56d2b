// Stand-in for the Naver Maps SDK's UiSettings: the map's controls and gestures.
package com.naver.maps.map;

public class UiSettings {
    boolean rotateGesturesEnabled = true;
    boolean zoomControlEnabled = true;
    boolean compassEnabled = true;

    /** setRotateGesturesEnabled. */
    public void u(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    /** setZoomControlEnabled. */
    public void A(boolean enabled) {
        zoomControlEnabled = enabled;
    }

    /** setCompassEnabled. */
    public void n(boolean enabled) {
        compassEnabled = enabled;
    }
}
