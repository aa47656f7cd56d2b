// Stand-in for the Naver Maps SDK's PolygonOverlay: it keeps what the app sets on it.
package com.naver.maps.map.overlay;

import com.naver.maps.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolygonOverlay extends Overlay {
    private List<LatLng> coords = new ArrayList<>();
    private int color;
    private int outlineColor;
    private int outlineWidth;

    public void setCoords(List<LatLng> coords) { this.coords = new ArrayList<>(coords); }
    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }
    public void setOutlineColor(int color) { this.outlineColor = color; }
    public void setOutlineWidth(int width) { this.outlineWidth = width; }
}
