// Stand-in for the Naver Maps SDK's CameraUpdateParams.
package com.naver.maps.map;

/**
 * Only rotateTo is supported here, while the Naver Maps class also scrolls, zooms and tilts.
 */
public class CameraUpdateParams {
    private Double bearing;

    public CameraUpdateParams rotateTo(double bearing) {
        this.bearing = bearing;
        return this;
    }

    CameraPosition apply(CameraPosition from) {
        return bearing == null ? from : new CameraPosition(from.target, from.zoom, bearing);
    }
}
