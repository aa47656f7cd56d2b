// Stand-in for Play services' LocationRequest.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public long interval;
    public long fastestInterval;
    public int priority;

    /** create. */
    public static LocationRequest D() {
        return new LocationRequest();
    }

    /** setInterval. */
    public LocationRequest K(long millis) {
        interval = millis;
        return this;
    }

    /** setFastestInterval. */
    public LocationRequest J(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** setPriority. */
    public LocationRequest L(int priority) {
        this.priority = priority;
        return this;
    }
}
