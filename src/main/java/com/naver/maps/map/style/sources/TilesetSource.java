/*
 * Map style source backed by a native handle; its tileset and URL are read and written through
 * private native methods.
 */
package com.naver.maps.map.style.sources;

import j6.a_2;

public abstract class TilesetSource extends Source {

    @a_2
    TilesetSource(long handle) {
        super(handle);
    }

    private native void nativeSetTileset(Tileset tileset);

    private native Tileset nativeGetTileset();

    private native Tileset nativeGetAppliedTileset();

    private native void nativeSetUrl(String url);

    private native String nativeGetUrl();
}
