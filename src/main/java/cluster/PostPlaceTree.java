/*
 * Turns camera-idle callbacks from a NaverMap into tile-change notifications. setMap subscribes
 * this object once per distinct map. Each idle reads the map's covering tile ids and compares them
 * with the last list seen. Only when they differ is the listener set by setLoader called with the
 * new and old lists, so setLoader has to run before the first idle.
 */
package cluster;

import com.naver.maps.map.NaverMap;

import java.util.ArrayList;
import java.util.List;

import tiles.TileCover;

/**
 * Watches a map's camera and, each time the camera comes to rest over other tiles, tells its
 * listener the covering tile ids. Setting the same map or listener again changes nothing, so the
 * camera is watched once.
 */
public class PostPlaceTree implements NaverMap.OnCameraIdleListener {
    private TileCover.Listener listener;
    private NaverMap map;
    /**
     * Starts empty, so the first idle always reports a change unless the map covers no tiles.
     */
    private List<Long> tiles = new ArrayList<>();

    public void setLoader(TileCover.Listener listener) {
        this.listener = listener;
    }

    public void setMap(NaverMap map) {
        if (this.map != map) {
            this.map = map;
            map.addOnCameraIdleListener(this);
        }
    }

    @Override
    public void onCameraIdle() {
        List<Long> covering = new ArrayList<>();
        for (long tile : map.getCoveringTileIds()) {
            covering.add(tile);
        }
        // ArrayList equality is order-sensitive, so the same tiles returned in another order also
        // count as a change.
        if (!covering.equals(tiles)) {
            // The old list is swapped out, never mutated, so the listener's copy of either list
            // stays stable.
            List<Long> before = tiles;
            tiles = covering;
            listener.onTileListChanged(covering, before);
        }
    }
}
