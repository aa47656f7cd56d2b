/*
 * Declares the callback PostPlaceTree uses to report a change in the covering tile list, passing
 * both the new list and the previous one.
 */
package tiles;

import java.util.List;

/**
 * The map tiles the camera covers.
 */
public interface TileCover {
    interface Listener {
        /**
         * @param tiles the covering tile ids (Long) now
         * @param otherTiles the ones covered before
         */
        void onTileListChanged(List tiles, List otherTiles);
    }
}
