// Stand-in for the Naver Maps SDK's LatLngBounds.
package com.naver.maps.geometry;

public class LatLngBounds {
    private final LatLng southWest;
    private final LatLng northEast;

    public LatLngBounds(LatLng southWest, LatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    /** getNorthWest(): the top-left corner. */
    public LatLng i() {
        return new LatLng(northEast.latitude, southWest.longitude);
    }

    /** getSouthEast(): the bottom-right corner. */
    public LatLng c() {
        return new LatLng(southWest.latitude, northEast.longitude);
    }
}
