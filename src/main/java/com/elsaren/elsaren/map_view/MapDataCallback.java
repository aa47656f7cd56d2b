package com.elsaren.elsaren.map_view;

import org.json.JSONArray;

import com.android.volley.VolleyError;

/**
 * Receives loaded map data, as raw JSON results, or the request error.
 */
interface MapDataCallback {
    public void onJsonLoaded(JSONArray results);
    public void onPlaceLoaded(VolleyError error);
}
