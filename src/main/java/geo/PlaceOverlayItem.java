/*
 * Lets any map item report the single position that PlaceIndex reads when inserting it.
 */
package geo;

import com.naver.maps.geometry.LatLng;

/**
 * A map item with a fixed position, as kept by spatial.PlaceIndex.
 */
public interface PlaceOverlayItem {
    LatLng getPosition();
}
