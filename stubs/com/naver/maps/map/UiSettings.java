// Stand-in for the Naver Maps SDK's UiSettings: the map's controls and gestures.
package com.naver.maps.map;

/**
 * Only stored: the map view here draws no controls and reads none of these flags.
 */
public class UiSettings {
    boolean rotateGesturesEnabled = true;
    boolean zoomControlEnabled = true;
    boolean compassEnabled = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setZoomControlEnabled(boolean enabled) {
        zoomControlEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
