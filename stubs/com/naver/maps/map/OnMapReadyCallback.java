// Stand-in for the Naver Maps SDK's OnMapReadyCallback.
package com.naver.maps.map;

public interface OnMapReadyCallback {
    void onMapReady(NaverMap naverMap);
}
