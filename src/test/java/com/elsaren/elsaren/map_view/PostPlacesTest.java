/*
 * Tests post_places mode, where the user's z14 tile list decides which tiles are fetched from the
 * server and the returned posts are clustered by space or by location. posts() learns the covered
 * tiles from a probe map with the same camera, lists them plus one more for user u1, and waits for
 * two clusters. The tests then count the logged tile requests and drive taps and module commands
 * on those clusters.
 */
package com.elsaren.elsaren.map_view;

import com.elsaren.elsaren.Js;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.naver.maps.map.TileId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostPlacesTest {
    private BackendServer server;

    @Before
    public void serve() throws Exception {
        server = new BackendServer();
        // BASE_URL is static and must be set before any map starts loading.
        PostPlaceLoader.BASE_URL = server.baseUrl();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Pairs a place with a review post; createdAtInSeconds decides the order of items within a
     * cluster.
     */
    private static JSONObject item(String eid, int spaceId, double lat, double lng, int postedAt) throws Exception {
        JSONObject post = new JSONObject().put("eid", "post-" + eid).put("no", 1).put("body", "").put("photos", new JSONArray())
                .put("type", "review").put("mode", "star").put("rating", 4.0).put("ratingOld", "").put("likesCount", 0)
                .put("commentsCount", 0).put("createdAtInSeconds", postedAt);
        return new JSONObject().put("place", MapHost.place(eid, spaceId, lat, lng, "grill")).put("post", post);
    }

    private static MapHost camera(MapHost map) {
        map.manager.setInitialCenterCoordinate(map.view, Js.map("{\"latitude\": 37.5, \"longitude\": 127.0}"));
        // Both maps use this camera, so the probe's covering tiles match those of the map under
        // test.
        map.manager.setInitialZoomLevel(map.view, 14.5f);
        return map;
    }

    /** A map in post_places mode whose user lists every tile the camera covers, and one more. */
    private MapHost posts() throws Exception {
        server.post("u1", item("s1", 3, 37.5, 127.0, 200));
        // s1 and s2 share space 3 and form one cluster; other belongs to u2 and is never requested
        // for u1.
        server.post("u1", item("s2", 3, 37.5, 127.0, 100));
        server.post("u1", item("solo", 0, 37.501, 127.002, 300));
        server.post("u2", item("other", 0, 37.5005, 127.0005, 300));
        MapHost probe = camera(new MapHost()).ready();
        JSONArray z14 = new JSONArray();
        for (long tile : probe.view.naverMap.getCoveringTileIds()) {
            // Packs a tile as x shifted left 14 bits plus y; for example x=3, y=5 gives 49152 + 5
            // = 49157.
            z14.put((TileId.getX(tile) << 14) + TileId.getY(tile));
        }
        // An extra index among the listed tiles; the request count below expects it not to be
        // fetched.
        z14.put(1);
        // All props arrive before the map is ready, as on a first render.
        MapHost map = camera(new MapHost());
        map.manager.setMode(map.view, "post_places");
        map.manager.setDevice(map.view, Js.map(PinnedPlacesTest.DEVICE));
        map.manager.setUser(map.view, Js.map(new JSONObject().put("eid", "u1").put("postZ10Indices", new JSONArray())
                .put("postZ14Indices", z14).toString()));
        map.ready();
        // Two clusters: space:3 and location:solo.
        assertTrue(Js.await(() -> map.view.postClusters.size() == 2, 10000));
        return map;
    }

    private List<String> tileRequests() {
        List<String> tiles = new ArrayList<>();
        for (String r : server.requests()) if (r.startsWith("/post_places/")) tiles.add(r);
        return tiles;
    }

    @Test
    public void coveredListedTilesAreFetchedOnceAndClustered() throws Exception {
        MapHost map = posts();
        int covered = map.view.naverMap.getCoveringTileIds().length;
        // Waits briefly so any surplus request can appear, then expects exactly one request per
        // covered tile, none repeated, all under u1's path.
        Js.await(() -> tileRequests().size() > covered, 1500);
        assertEquals(covered, tileRequests().size());
        assertEquals(covered, new java.util.HashSet<>(tileRequests()).size());
        assertTrue(tileRequests().get(0).startsWith("/post_places/u1/"));

        ClusterMarker space = (ClusterMarker) map.view.postClusters.get("space:3");
        assertEquals(2, space.items.size());
        // s2, posted at 100, comes before s1, posted at 200.
        assertEquals("s2", ((PlaceItem) space.items.get(0)).place.entityId);
        assertTrue(space.marker.getIcon().getBitmap(map.js.activity).getWidth() > ClusterMarker.pinSize.getWidth());
        assertNotNull(space.marker.getMap());

        // A tiny camera move and a new user prop that lists only index 1 must trigger no further
        // fetch; the 500 ms wait only lets time pass.
        map.module.goToLocation(MapHost.TAG, Js.map("{\"latitude\": 37.5001, \"longitude\": 127.0001}"));
        map.manager.setUser(map.view, Js.map("{\"eid\": \"u1\", \"postZ10Indices\": [], \"postZ14Indices\": [1]}"));
        Js.await(() -> false, 500);
        assertEquals(covered, tileRequests().size());
    }

    private static List<String> visible(ReadableMap event) {
        ReadableArray places = event.getArray("visiblePostPlaces");
        List<String> eids = new ArrayList<>();
        for (int i = 0; i < places.size(); i++) eids.add(places.getMap(i).getMap("place").getString("eid"));
        return eids;
    }

    @Test
    public void tapsAndCommandsSelectPostPins() throws Exception {
        MapHost map = posts();
        ClusterMarker solo = (ClusterMarker) map.view.postClusters.get("location:solo");
        solo.marker.performClick();
        ReadableMap tapped = map.js.event("onPostPinTapped");
        // A single-place cluster reports index 0; the visible order is solo, s2, s1.
        assertEquals(0, tapped.getInt("selectedIndex"));
        assertEquals("solo", tapped.getMap("selectedPostPin").getArray("postPlaces").getMap(0).getMap("place").getString("eid"));
        assertEquals(List.of("solo", "s2", "s1"), visible(tapped));

        int taps = map.js.count("onPostPinTapped");
        // Selecting s1 in space 3 emits no tap event; selectPostPlaceOnMapView also centres the
        // camera on solo at 37.501 and emits one.
        map.module.changePostPlaceOnMapView(MapHost.TAG, 3, "s1");
        Js.idle();
        assertEquals("s1", map.view.selectedPostPlace.place.entityId);
        assertEquals(taps, map.js.count("onPostPinTapped"));
        map.module.selectPostPlaceOnMapView(MapHost.TAG, 0, "solo");
        Js.idle();
        assertEquals(37.501, map.view.naverMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(taps + 1, map.js.count("onPostPinTapped"));
        assertEquals("solo", map.view.selectedPostPlace.place.entityId);
    }
}
