// Stand-in for the Naver Maps SDK's LocationOverlay: the map's one marker of the user's position.
package com.naver.maps.map.overlay;

import android.graphics.PointF;

import com.naver.maps.geometry.LatLng;

/**
 * Keeps the values only and nothing draws it, while the SDK draws the icons at the position.
 */
public class LocationOverlay extends Overlay {
    private LatLng position;
    private OverlayImage icon;
    private OverlayImage subIcon;
    private PointF subAnchor;
    private float bearing;

    public void setPosition(LatLng position) { this.position = position; }
    public LatLng getPosition() { return position; }
    public void setIcon(OverlayImage icon) { this.icon = icon; }
    public void setSubIcon(OverlayImage subIcon) { this.subIcon = subIcon; }
    public void setSubAnchor(PointF anchor) { this.subAnchor = anchor; }
    public void setBearing(float bearing) { this.bearing = bearing; }
    public float getBearing() { return bearing; }
}
