/*
 * Sets up one RCTNaverMapView with tag 11 through UIManagerModule and keeps its manager and module
 * at hand. It lays the view out at 1080x1920 so that touches and camera positions have real
 * bounds. Tests set props through the manager, call ready to idle, and then read overlays or
 * events. place builds a JSON place record.
 */
package com.elsaren.elsaren.map_view;

import com.elsaren.elsaren.Js;
import com.facebook.react.uimanager.UIManagerModule;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.Overlay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A map view created and driven as JavaScript would: through the manager and the module. */
class MapHost {
    /**
     * The tag the view is created with, by which module commands find the view.
     */
    static final int TAG = 11;
    /**
     * Fields initialise in declaration order, so the Js exists before the manager, module and view
     * are taken from it.
     */
    final Js js = new Js();
    final RCTNaverMapViewManager manager = (RCTNaverMapViewManager) js.module(UIManagerModule.class).getViewManager("RCTNaverMapView");
    final RCTNaverMapViewModule module = js.module(RCTNaverMapViewModule.class);
    final PlaceMapView view = (PlaceMapView) js.module(UIManagerModule.class).createView(TAG, "RCTNaverMapView");

    MapHost() {
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Idles so that the map's pending setup finishes, and returns this so it can chain after the
     * constructor.
     */
    MapHost ready() {
        Js.idle();
        return this;
    }

    List<Marker> markers() {
        List<Marker> markers = new ArrayList<>();
        // Walks the map's overlay list and keeps only the markers, leaving polygons and other
        // overlays out.
        for (Overlay overlay : view.naverMap.overlays) {
            if (overlay instanceof Marker) markers.add((Marker) overlay);
        }
        return markers;
    }

    /**
     * Fills every field with a fixed value, so only eid, spaceId, location and icon vary. gid is
     * "g" followed by the eid, and icon also serves as the type and as the only type keyword.
     */
    static JSONObject place(String eid, int spaceId, double lat, double lng, String icon) {
        try {
            return new JSONObject()
                    .put("eid", eid).put("gid", "g" + eid).put("countryNid", "kr").put("spaceId", spaceId)
                    .put("name", "Place " + eid).put("altName", "").put("branch", "").put("status", "open")
                    .put("category", "food").put("icon", icon).put("type", icon).put("subtype", "")
                    .put("typeKeywords", new JSONArray().put(icon)).put("menuKeywords", new JSONArray())
                    .put("costRange", new JSONObject().put("rating", "cheap")).put("operationType", "normal")
                    .put("attractive", false).put("newlyOpened", false).put("parkingType", "unknown")
                    .put("bookingType", "unknown").put("hasRoom", false).put("bookingMethods", new JSONArray())
                    .put("remarks", new JSONObject()).put("countryCallingCode", "82").put("phoneNumber", "0")
                    .put("stateName", "").put("shortAddressText", "").put("customAddressText", "")
                    .put("addressWithSpaceText", "").put("addressText", "").put("altAddressText", "")
                    .put("location", new JSONObject().put("latitude", lat).put("longitude", lng))
                    .put("defaultPhoto", JSONObject.NULL).put("defaultPhotos", new JSONArray())
                    .put("popularity", 1.0).put("ratingScore", 4.5).put("ratingsCount", 3).put("postsCount", 2)
                    .put("timezoneOffset", 540).put("businessHours", new JSONObject()).put("snsUrl", "")
                    .put("naverId", 7).put("googleId", "");
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked so that callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }
}
