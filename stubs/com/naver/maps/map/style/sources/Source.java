// Stand-in for the Naver Maps SDK's style source, which wraps a native handle.
package com.naver.maps.map.style.sources;

public abstract class Source {
    private final long handle;

    protected Source(long handle) {
        this.handle = handle;
    }
}
