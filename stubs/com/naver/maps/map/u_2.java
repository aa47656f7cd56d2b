// Stand-in for the Naver Maps SDK's TileId: a tile's zoom, x and y packed into one long.
package com.naver.maps.map;

public final class u_2 {
    private u_2() {
    }

    static long of(int zoom, int x, int y) {
        return ((long) zoom << 56) | ((long) x << 28) | y;
    }

    /** getX. */
    public static int f(long tileId) {
        return (int) ((tileId >>> 28) & 0xFFFFFFF);
    }

    /** getY. */
    public static int g(long tileId) {
        return (int) (tileId & 0xFFFFFFF);
    }

    /** getZ. */
    public static int h(long tileId) {
        return (int) (tileId >>> 56);
    }
}
