// Stand-in for the Naver Maps SDK's LatLng.
package com.naver.maps.geometry;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** The same point with its longitude brought into [-180, 180). */
    public LatLng wrap() {
        double lng = ((longitude + 180) % 360 + 360) % 360 - 180;
        return new LatLng(latitude, lng);
    }
}
