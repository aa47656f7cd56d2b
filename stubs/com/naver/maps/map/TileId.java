// Stand-in for the Naver Maps SDK's TileId: a tile's zoom, x and y packed into one long.
package com.naver.maps.map;

public final class TileId {
    private TileId() {
    }

    static long of(int zoom, int x, int y) {
        return ((long) zoom << 56) | ((long) x << 28) | y;
    }

    public static int getX(long tileId) {
        return (int) ((tileId >>> 28) & 0xFFFFFFF);
    }

    public static int getY(long tileId) {
        return (int) (tileId & 0xFFFFFFF);
    }

    public static int getZ(long tileId) {
        return (int) (tileId >>> 56);
    }
}
