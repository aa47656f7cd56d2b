/*
 * Wraps a Place together with an integer read from key "no", built from a bridge map and written
 * back out under the same "no" and "place" keys.
 */
package com.elsaren.elsaren.map_view;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class NumberedPlace {
    Place place;
    int number;

    public NumberedPlace(ReadableMap params) {
        place = new Place(params.getMap("place"));
        number = params.getInt("no");
    }

    public WritableMap toMap() {
        WritableMap m = new WritableNativeMap();
        m.putInt("no", number);
        m.putMap("place", place.toWritableMap());
        return m;
    }
}
