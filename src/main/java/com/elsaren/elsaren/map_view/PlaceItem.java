/*
 * Pairs a Place and a Post parsed from one JSON object and converts them back into a React Native
 * map. Equality and hashing use place.entityId only.
 */
package com.elsaren.elsaren.map_view;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceItem {
  Place place;
  Post post;

  public PlaceItem(JSONObject object) throws JSONException {
    this.place = new Place(object.getJSONObject("place"));
    this.post = new Post(object.getJSONObject("post"));
  }

  @Override
  public boolean equals(Object o) {
    // Two items for the same place but different posts compare equal, which lets
    // ClusterMarker.addItem skip them as duplicates.
    return this.place.entityId.equals(((PlaceItem) o).place.entityId);
  }

  @Override
  public int hashCode() {
    return this.place.entityId.hashCode();
  }

  public WritableMap toMap() {
    WritableMap res = new WritableNativeMap();
    res.putMap("place", this.place.toWritableMap());
    res.putMap("post", this.post.toWritableMap());
    return res;
  }
}
