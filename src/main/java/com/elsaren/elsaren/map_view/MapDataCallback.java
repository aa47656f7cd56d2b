package com.elsaren.elsaren.map_view;

import org.json.JSONArray;

import v0.u_2;

/**
 * Receives loaded map data, either as raw JSON results or as a u_2 value.
 */
interface MapDataCallback {
    public void onJsonLoaded(JSONArray results);
    public void onPlaceLoaded(u_2 places);
}
