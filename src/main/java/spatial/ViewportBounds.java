/*
 * Normalizes two corner points into min and max latitude and longitude, so a containment test is
 * four comparisons.
 */
package spatial;

import com.naver.maps.geometry.LatLng;

/**
 * The rectangle between two opposite corners of the viewport, given in either order.
 */
public class ViewportBounds {
    final double minLatitude;
    final double maxLatitude;
    final double minLongitude;
    final double maxLongitude;

    public ViewportBounds(double lat1, double lng1, double lat2, double lng2) {
        // Either corner order gives the same box: (37.6, 127.1, 37.4, 126.9) gives latitudes 37.4
        // to 37.6 and longitudes 126.9 to 127.1.
        minLatitude = Math.min(lat1, lat2);
        maxLatitude = Math.max(lat1, lat2);
        minLongitude = Math.min(lng1, lng2);
        maxLongitude = Math.max(lng1, lng2);
    }

    boolean contains(LatLng position) {
        // Edges are inclusive, and the box never wraps across the antimeridian because min and max
        // are plain comparisons.
        return position.latitude >= minLatitude && position.latitude <= maxLatitude
                && position.longitude >= minLongitude && position.longitude <= maxLongitude;
    }
}
