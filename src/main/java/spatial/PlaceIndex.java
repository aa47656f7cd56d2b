/*
 * Stores each item's position at insert time and answers viewport queries by scanning every entry,
 * so a query takes time linear in the number of items.
 */
package spatial;

import com.naver.maps.geometry.LatLng;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import geo.PlaceOverlayItem;

/**
 * Indexes map items by their position, read once on insert since it never changes, and answers
 * which of them lie in a viewport. Items are told apart by identity.
 */
public class PlaceIndex {
    /**
     * IdentityHashMap compares keys with ==, so equal but distinct items get separate entries, and
     * inserting the same item again only replaces its stored position.
     */
    private final Map<PlaceOverlayItem, LatLng> positions = new IdentityHashMap<>();

    public void insert(PlaceOverlayItem item) {
        positions.put(item, item.getPosition());
    }

    public void remove(PlaceOverlayItem item) {
        positions.remove(item);
    }

    public ArrayList query(ViewportBounds bounds) {
        ArrayList result = new ArrayList();
        // Results follow the identity map's iteration order, which is unspecified.
        for (Map.Entry<PlaceOverlayItem, LatLng> entry : positions.entrySet()) {
            if (bounds.contains(entry.getValue())) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
