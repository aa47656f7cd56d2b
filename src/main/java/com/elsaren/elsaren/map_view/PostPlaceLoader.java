/*
 * Loads post places for the visible map tiles on demand and hands each parsed place to the map
 * view to cache and pin. Covering tiles are mapped onto a zoom 10 or zoom 14 grid. Only grid cells
 * that start listed, and that are still flagged unloaded, are fetched. Each is flagged loaded
 * before its request, so it is fetched at most once. Requests go through a Volley queue with
 * session and device headers taken from the view's options. start must run first; it seeds the
 * cell lists, stores the event id and loads the tiles covered now.
 */
package com.elsaren.elsaren.map_view;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.naver.maps.map.TileId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

public class PostPlaceLoader implements tiles.TileCover.Listener {
    PlaceMapView mapView;
    /**
     * Keys are packed grid cells, (x << 10) + y here and (x << 14) + y for z14Tiles, mapped to a
     * loaded flag. A cell missing from a map is never fetched.
     */
    HashMap z10Tiles;
    HashMap z14Tiles;
    ReadableMap eventParams;
    RequestQueue requestQueue;
    /**
     * Where post places are fetched from.
     */
    static String BASE_URL = "https://dtiles.example";
    public PostPlaceLoader(PlaceMapView mapView) {
        this.mapView = mapView;
        z10Tiles = new HashMap();
        z14Tiles = new HashMap();
        // The queue is bound to the view's context and owned by this loader.
        requestQueue = Volley.newRequestQueue(this.mapView.getContext());
    }

    @Override
    public void onTileListChanged(List tiles, List otherTiles) {
        this.loadTiles(tiles);
    }

    // Returns the tiles at toZoom that cover the given tile.
    ArrayList childTiles(int x, int y, int zoom, int toZoom) {
        ArrayList tiles = new ArrayList();
        if (toZoom < zoom) {
            // Subtraction binds tighter than the shift, so this is 1 << (zoom - toZoom).
            int diff = 1 << zoom - toZoom;
            tiles.add(new TileCoord(x/diff, y/diff, toZoom));
        } else if (toZoom > zoom) {
            int diff = 1 << toZoom - zoom;
            for (int i=0; i<diff; i++) {
                for (int j=0; j<diff; j++) {
                    tiles.add(new TileCoord(x * diff + i, y * diff + j, toZoom));
                }
            }
        } else {
            tiles.add(new TileCoord(x, y, zoom));
        }
        return tiles;
    }

    void requestPlaces(String url) {
        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest
                (0, url, null, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handlePlaces((JSONArray) response);
                    }

                    public void handlePlaces(JSONArray jsonArray) {
                        // An element that fails to parse is logged and skipped, and the rest of
                        // the array is still processed.
                        for (int i=0; i<jsonArray.length(); i++) {
                            try {
                                JSONObject json = jsonArray.getJSONObject(i);
                                PlaceItem item = new PlaceItem(json);
                                // The place is cached before its pin is added.
                                mapView.cachePostPlace(item);
                                mapView.addPostPin(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed tile is only logged. Its flag was already set to loaded, so
                        // loadTiles will not request it again.
                        Log.d("onError", error.toString());
                    }
                }) {
                    @Override
                    public Map getHeaders() {
                        Map<String,String> headers = new HashMap<String,String>();

                        headers.put("Session-Token", mapView.pinnedPlacesOptions.getString("sessionToken"));
                        headers.put("OS", mapView.pinnedPlacesOptions.getString("os"));
                        headers.put("OS-Version", mapView.pinnedPlacesOptions.getString("osVersion"));
                        headers.put("App-Version", mapView.pinnedPlacesOptions.getString("appVersion"));
                        headers.put("App-Build", String.valueOf(mapView.pinnedPlacesOptions.getInt("appBuild")));
                        headers.put("Manufacturer", mapView.pinnedPlacesOptions.getString("manufacturer"));
                        headers.put("Model", mapView.pinnedPlacesOptions.getString("model"));
                        headers.put("Language-Code", mapView.pinnedPlacesOptions.getString("languageCode"));
                        headers.put("Country-Code", mapView.pinnedPlacesOptions.getString("countryCode"));
                        headers.put("SIM-Country-Code", mapView.pinnedPlacesOptions.getString("simCountryCode"));
                        headers.put("Carrier-Name", mapView.pinnedPlacesOptions.getString("carrierName"));
                        headers.put("Location-Status", mapView.pinnedPlacesOptions.getString("locationStatus"));
                        headers.put("Content-Type", "application/json");
                        headers.put("Background", "0");

                        return headers;
                    }
                };
        requestQueue.add(jsonObjectRequest);

    }

    public void loadTiles(List tiles) {

        for (int i=0; i<tiles.size(); i++) {
            // Elements must be boxed Long tile ids, the form start builds and TileId decodes. Any
            // other type throws ClassCastException.
            Long tile = (Long) tiles.get(i);

            int x = TileId.getX(tile);
            int y = TileId.getY(tile);
            int zoom = TileId.getZ(tile);

            // Zoom 14 and deeper use the z14 grid, and shallower zooms use the z10 grid. A zoom 12
            // tile falls inside one z10 cell, and a zoom 8 tile spans sixteen z10 cells.
            if (zoom >= 14) {
                ArrayList preTiles = childTiles(x, y, zoom, 14);

                for (int j = 0; j < preTiles.size(); j++) {
                    TileCoord t = (TileCoord) preTiles.get(j);
                    // Only tiles listed as not yet loaded are fetched, once each.
                    Integer key = new Integer((t.x << 14) + t.y);
                    Boolean loaded = (Boolean) z14Tiles.get(key);
                    // A null flag means the cell was never listed, and true means it was already
                    // requested. Both cases are skipped.
                    if (loaded != null && !loaded) {
                        // The flag is set before the request is queued, so a repeated tile list
                        // while the request is pending does not fetch the cell again.
                        z14Tiles.put(key, new Boolean(true));
                        fetchTile(t);
                    }
                }
            } else {
                ArrayList preTiles = childTiles(x, y, zoom, 10);

                for (int j = 0; j < preTiles.size(); j++) {
                    TileCoord t = (TileCoord) preTiles.get(j);
                    Integer key = new Integer((t.x << 10) + t.y);
                    Boolean loaded = (Boolean) z10Tiles.get(key);
                    if (loaded != null && !loaded) {
                        z10Tiles.put(key, new Boolean(true));
                        fetchTile(t);
                    }
                }
            }
        }
    }

    void fetchTile(TileCoord tile) {
        // Builds, for example, BASE_URL/post_places/<eid>/25/9/14, with the event id from start.
        requestPlaces(String.format("%s/post_places/%s/%d/%d/%d", BASE_URL,
                eventParams.getString("eid"), tile.x, tile.y, tile.zoom));
    }

    /**
     * Until this runs, both maps are empty and loadTiles fetches nothing, so eventParams is set
     * before any fetchTile. A tile already listed keeps its loaded flag, so running this again
     * fetches no tile twice.
     */
    public void start(ReadableMap params) {
        // Stored first because the loadTiles call below reaches fetchTile, which reads the event
        // id.
        eventParams = params;
        ReadableArray z10Indices = params.getArray("postZ10Indices");
        ReadableArray z14Indices = eventParams.getArray("postZ14Indices");
        for (int i=0; i<z10Indices.size(); i++) {
            z10Tiles.putIfAbsent(new Integer(z10Indices.getInt(i)), new Boolean(false));
        }
        for (int i=0; i<z14Indices.size(); i++) {
            z14Tiles.putIfAbsent(new Integer(z14Indices.getInt(i)), new Boolean(false));
        }
        // Loads the tiles the map covers right now, without waiting for a tile list change. The
        // ids are boxed to Long because loadTiles casts each element to that type.
        long[] items = mapView.naverMap.getCoveringTileIds();
        List convertedItems = new ArrayList();
        for (long tile : items) {
            convertedItems.add(new Long(tile));
        }
        loadTiles(convertedItems);
    }
}
