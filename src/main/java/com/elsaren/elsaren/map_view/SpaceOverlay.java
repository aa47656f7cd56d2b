/*
 * Turns a bridge map holding a type, an id and latitude/longitude points into a clickable polygon
 * with a blue outline and a faint fill. A click moves the highlight from the previous selection to
 * this one through the view's shared field and sends onSpaceTapped to JS with the type and id.
 * show and hide attach it to or detach it from the map.
 */
package com.elsaren.elsaren.map_view;

import android.graphics.Color;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.overlay.Overlay;
import com.naver.maps.map.overlay.PolygonOverlay;

import java.util.ArrayList;

/**
 * Tappable polygon for one space. At most one space is highlighted at a time, tracked in
 * mapView.spaceOverlay.
 */
public class SpaceOverlay implements Overlay.OnClickListener {

    PolygonOverlay polygon;
    PlaceMapView mapView;
    String type;
    int id;

    public SpaceOverlay(PlaceMapView v, ReadableMap params) {
        mapView = v;

        type = params.getString("type");
        id = params.getInt("id");

        polygon = new PolygonOverlay();
        polygon.setZIndex(0);
        ArrayList<LatLng> coords = new ArrayList<>();

        // Each point must carry "latitude" and "longitude" keys, and they are used in the order
        // given.
        for (int i=0; i<params.getArray("points").size(); i++) {
            ReadableMap point = params.getArray("points").getMap(i);
            coords.add(new LatLng(point.getDouble("latitude"), point.getDouble("longitude")));
        }
        polygon.setCoords(coords);
        // The outline is opaque blue. The fill uses the same hue, with alpha 0.1 at rest and 0.3
        // when highlighted.
        polygon.setOutlineColor(Color.argb(1f, 0.0f, 122f/255f, 1f));
        polygon.setOutlineWidth(1);
        setHighlighted(false);
        polygon.setOnClickListener(this);

    }

    // Selects this space and reports the tap to JS.
    @Override
    public boolean onClick(Overlay overlay) {
        SpaceOverlay selectedSpaceOverlay = mapView.spaceOverlay;
        // Tapping the selected overlay again clears its highlight and then restores it, and the
        // event is still sent.
        if (selectedSpaceOverlay != null) {
            selectedSpaceOverlay.setHighlighted(false);
            mapView.spaceOverlay = null;
        }
        setHighlighted(true);
        mapView.spaceOverlay = this;
        WritableMap params = new WritableNativeMap();
        params.putString("spaceType", type);
        params.putInt("spaceId", id);
        mapView.viewManager.pushEvent(mapView.reactContext, mapView, "onSpaceTapped", params);
        // Returning true marks the tap as handled by this overlay.
        return true;
    }

    void hide()  {
        polygon.setMap(null);
    }

    /**
     * Only the fill alpha changes; the outline stays the same.
     */
    void setHighlighted(boolean highlighted) {
        if (highlighted) {
            polygon.setColor(Color.argb(0.3f, 0.0f, 122f/255f, 1f));
        } else {
            polygon.setColor(Color.argb(0.1f, 0.0f, 122f/255f, 1f));
        }
    }

    void show() {
        polygon.setMap(mapView.naverMap);
    }
}
