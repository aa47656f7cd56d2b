// Stand-in for the Naver Maps SDK's LatLngBounds.
package com.naver.maps.geometry;

public class LatLngBounds {
    private final LatLng southWest;
    private final LatLng northEast;

    public LatLngBounds(LatLng southWest, LatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    /** The top-left corner. */
    public LatLng getNorthWest() {
        return new LatLng(northEast.latitude, southWest.longitude);
    }

    /** The bottom-right corner. */
    public LatLng getSouthEast() {
        return new LatLng(southWest.latitude, northEast.longitude);
    }
}
