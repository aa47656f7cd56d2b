/*
 * Builds a map pin for one position, with a drawable icon chosen by name and collision and caption
 * settings fixed at creation. show and hide attach it to or detach it from the owning view's map.
 * The static context must be set before any pin is built.
 */
package com.elsaren.elsaren.map_view;

import android.content.res.Resources;
import android.graphics.PointF;

import com.facebook.react.uimanager.ThemedReactContext;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.overlay.Align;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.OverlayImage;

public class PinMarker {
    Marker marker;
    PlaceMapView mapView;
    /**
     * Vertical anchor as a fraction of the icon height from its top, so the pin's point at 29/32
     * down the image sits on the position.
     */
    static float anchorY = 29.0f/32.0f;
    /**
     * Shared by every pin. It is null until setReactContext runs, and the constructor then fails
     * with a NullPointerException at getResources.
     */
    private static ThemedReactContext reactContext;

    public PinMarker(PlaceMapView mv, String icon, LatLng position) {
        mapView = mv;

        marker = new Marker();
        marker.setZIndex(0);
        marker.setCaptionTextSize(13f);
        marker.setCaptionOffset(0);
        marker.setCaptionAligns(Align.Bottom, Align.Left,
                Align.Right);
        marker.setAnchor(new PointF(0.5f, anchorY));
        marker.setForceShowIcon(true);
        marker.setForceShowCaption(true);
        marker.setHideCollidedSymbols(true);
        marker.setHideCollidedCaptions(true);
        marker.setHideCollidedMarkers(true);
        marker.setPosition(position);

        // The drawable is looked up by name in the app's own package, for example icon "cafe"
        // resolves "pin_cafe".
        Resources r = reactContext.getResources();

        OverlayImage image;

        // Uses drawable "pin_" plus icon. A null icon uses the 99-plus pin.
        if (icon != null) {
            image = OverlayImage.fromResource(r.getIdentifier("pin_" + icon, "drawable", reactContext.getPackageName()));
        } else {
            image = OverlayImage.fromResource(r.getIdentifier("pin_search_99plus", "drawable", reactContext.getPackageName()));
        }
        marker.setIcon(image);

    }

    public static void setReactContext(ThemedReactContext ctx) {
        reactContext = ctx;
    }

    void hide() {
        // Setting a null map removes the marker from display without discarding its settings.
        marker.setMap(null);
    }

    void show() {
        marker.setMap(mapView.naverMap);
    }

}
