/*
 * Holds one tile's column, row and zoom level as immutable package-visible fields, with no check
 * on their ranges.
 */
package com.elsaren.elsaren.map_view;

/**
 * A map tile: its column, row and zoom.
 */
public class TileCoord {
    final int x;
    final int y;
    final int zoom;

    public TileCoord(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }
}
