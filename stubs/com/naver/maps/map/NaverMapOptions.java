// Stand-in for the Naver Maps SDK's NaverMapOptions: where a new map's camera starts.
package com.naver.maps.map;

import com.naver.maps.geometry.LatLng;

public class NaverMapOptions {
    CameraPosition camera = new CameraPosition(new LatLng(37.5666102, 126.9783881), 14, 0);
}
