/*
 * Tests search_places mode, where setSearchedPlaces turns a numbered result list into markers: one
 * per shared space or one per lone location. Every test starts from searched(), whose a and b
 * share space 5 while c stands alone with a null costRange. The tests check grouping, switching
 * between modes, lookups by id, taps and clearing.
 */
package com.elsaren.elsaren.map_view;

import com.elsaren.elsaren.Js;
import com.facebook.react.bridge.ReadableMap;
import com.naver.maps.map.overlay.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchPlacesTest {
    private static MapHost searched() throws Exception {
        MapHost map = new MapHost().ready();
        JSONArray places = new JSONArray()
                .put(new JSONObject().put("no", 2).put("place", MapHost.place("b", 5, 37.5, 127.0, "cafe")))
                .put(new JSONObject().put("no", 1).put("place", MapHost.place("a", 5, 37.5, 127.0, "pub")))
                .put(new JSONObject().put("no", 3).put("place", MapHost.place("c", 0, 37.51, 127.01, "grill").put("costRange", JSONObject.NULL)));
        // Js.idle afterwards lets the queued marker work finish before the caller inspects it.
        map.module.setSearchedPlaces(MapHost.TAG, Js.array(places.toString()));
        Js.idle();
        return map;
    }

    private static NumberedPlaceMarker marker(MapHost map, String key) {
        return (NumberedPlaceMarker) map.view.numberedMarkers.get(key);
    }

    @Test
    public void oneNumberedMarkerPerSpaceOrLocationFollowsTheMode() throws Exception {
        MapHost map = searched();
        // a and b share space 5, so there are two markers in all.
        assertEquals(2, map.view.numberedMarkers.size());
        NumberedPlaceMarker space = marker(map, "space:5");
        assertEquals(2, space.places.size());
        // Inside a group, places are ordered by number, so a (no 1) comes first even though b was
        // listed first.
        assertEquals(1, ((NumberedPlace) space.places.get(0)).number);
        assertNotNull(marker(map, "location:c"));
        JSONObject pinned = MapHost.place("p", 0, 37.52, 127.02, "bar").put("userPin", new JSONObject()
                .put("memo", "").put("linkUrl", "").put("createdAtInSeconds", 100).put("mode", "star")
                .put("rating", 0).put("ratingOld", "").put("ratedAtInSeconds", 0));
        // A pinned place is added so that switching modes can show one marker set and hide the
        // other.
        map.manager.setMode(map.view, "pinned_places");
        map.module.updatePlaceStatus(MapHost.TAG, Js.map(pinned.toString()));
        Js.idle();
        Marker pin = ((PlaceMarker) map.view.pinMarkers.get("location:p")).marker;

        // Switching the mode alone swaps which set is on the map, with no Js.idle needed.
        map.manager.setMode(map.view, "search_places");
        assertNotNull(space.marker.getMap());
        assertNull(pin.getMap());
        map.manager.setMode(map.view, "pinned_places");
        assertNull(space.marker.getMap());
        assertNotNull(pin.getMap());
    }

    @Test
    public void searchPinsAreAnsweredAndSelectedByIds() throws Exception {
        MapHost map = searched();
        Js.Result bySpace = new Js.Result();
        // A space id of 5 returns the whole group as type space; spaceId 0 looks the place up by
        // eid and returns type location.
        map.module.getSearchPin(MapHost.TAG, 5, "a", bySpace);
        Js.Result byPlace = new Js.Result();
        map.module.getSearchPin(MapHost.TAG, 0, "c", byPlace);
        map.module.selectSearchPlaceOnMapView(MapHost.TAG, 5, "b");
        Js.idle();
        ReadableMap space = (ReadableMap) bySpace.args[0];
        assertEquals("space", space.getString("type"));
        assertEquals(2, space.getArray("searchPlaces").size());
        assertEquals("location", ((ReadableMap) byPlace.args[0]).getString("type"));
        assertEquals("b", map.view.selectedNumberedPlace.place.entityId);
        // Selecting b sets the shared marker's caption to b's name.
        assertEquals("Place b", marker(map, "space:5").marker.getCaptionText());
    }

    @Test
    public void aTapSelectsTheMarkerAndIsReported() throws Exception {
        MapHost map = searched();
        NumberedPlaceMarker single = marker(map, "location:c");
        int plainHeight = single.marker.getIcon().getBitmap(map.js.activity).getHeight();
        single.marker.performClick();
        assertEquals(single, map.view.selectedNumberedMarker);
        // The selected marker draws a taller icon than the plain one.
        assertTrue(single.marker.getIcon().getBitmap(map.js.activity).getHeight() > plainHeight);
        ReadableMap tapped = map.js.event("onSearchPinTapped");
        ReadableMap place = tapped.getArray("searchPlaces").getMap(0).getMap("place");
        assertEquals("c", place.getString("eid"));
        // c's null costRange reaches JavaScript as an empty map.
        assertFalse(place.getMap("costRange").keySetIterator().hasNextKey());
    }

    @Test
    public void clearingTakesThemOffTheMap() throws Exception {
        MapHost map = searched();
        NumberedPlaceMarker space = marker(map, "space:5");
        assertNotNull(space.marker.getMap());
        map.module.clearSearchedPlaces(MapHost.TAG);
        Js.idle();
        assertNull(space.marker.getMap());
        // Clearing detaches the markers and leaves none on the map.
        assertEquals(0, map.markers().size());
    }
}
