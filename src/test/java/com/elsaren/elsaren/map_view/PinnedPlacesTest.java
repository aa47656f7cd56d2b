/*
 * Tests the pinned-places map mode end to end under Robolectric, against a local BackendServer
 * whose URL replaces PinnedPlacesSync.BASE_URL before each test. Each test builds MapHost
 * instances, sets props through the manager, calls module commands, and then reads back emitted
 * events, marker maps and the SQLite pin store. Pins arrive in one of two ways: syncing() lets the
 * map page them from the server, and pinned() saves them through updatePlaceStatus as JavaScript
 * does. Much of the work is asynchronous, so each command is followed by Js.idle or a Js.await
 * poll before any assertion. The store lasts across MapHost instances within one test, so a later
 * map sees the rows an earlier map saved.
 */
package com.elsaren.elsaren.map_view;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elsaren.elsaren.Js;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinnedPlacesTest {
    /**
     * Device prop sent to every syncing map; PostPlacesTest reuses it for its own device prop.
     */
    static final String DEVICE = "{\"sessionToken\": \"t\", \"os\": \"android\", \"osVersion\": \"15\", \"appVersion\": \"5.2.4\", \"appBuild\": 802,"
            + " \"manufacturer\": \"m\", \"model\": \"x\", \"languageCode\": \"ko\", \"countryCode\": \"KR\", \"simCountryCode\": \"kr\","
            + " \"carrierName\": \"c\", \"locationStatus\": \"when_in_use\"}";
    private BackendServer server;

    @Before
    public void serve() throws Exception {
        // A fresh server for each test, so pins, unpins, queued failures and the request log never
        // carry over between tests.
        server = new BackendServer();
        // BASE_URL is static, so it must point at this server before any MapHost starts syncing.
        PinnedPlacesSync.BASE_URL = server.baseUrl();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds a pin record for the server with star mode and a zero rating; createdAt and updatedAt
     * are in seconds, and updatedAt is the value the second sync compares against unpin times.
     */
    static JSONObject pin(String eid, int spaceId, double lat, double lng, long createdAt, long updatedAt) throws Exception {
        return new JSONObject().put("memo", "").put("linkUrl", "").put("createdAtInSeconds", createdAt).put("mode", "star")
                .put("rating", 0).put("ratingOld", "").put("ratedAtInSeconds", 0).put("updatedAtInSeconds", updatedAt)
                .put("place", MapHost.place(eid, spaceId, lat, lng, "cafe"));
    }

    private static MapHost syncing() {
        MapHost map = new MapHost();
        map.manager.setInitialCenterCoordinate(map.view, Js.map("{\"latitude\": 37.5, \"longitude\": 127.0}"));
        map.manager.setInitialZoomLevel(map.view, 14);
        map.manager.setMode(map.view, "pinned_places");
        map.manager.setDevice(map.view, Js.map(DEVICE));
        // Every prop is applied before ready(), so the map starts with the camera, mode, device
        // and load flag already set.
        map.manager.setLoadPinnedPlaces(map.view, true);
        return map.ready();
    }

    private boolean requested(String prefix, int times) {
        int n = 0;
        // Counts logged request paths that start with the prefix; the check passes once at least
        // `times` match, so extra retries never make it fail.
        for (String r : server.requests()) if (r.startsWith(prefix)) n++;
        return n >= times;
    }

    @Test
    public void storedRowsShowAtOnceThenPagesAndUnpinsAreSynced() throws Exception {
        JSONObject quoted = pin("p1", 0, 37.50, 127.00, 100, 1000);
        // The remarks text holds quotes and a newline; if such a row failed to store or reload,
        // the count of two markers below would fail.
        quoted.getJSONObject("place").put("remarks", new JSONObject().put("text", "say \"hi\"\nnow"));
        server.pin(quoted);
        JSONObject unnamed = pin("p2", 0, 37.501, 127.001, 200, 2000);
        // altName is a JSON null, and the check below expects it to come back as null rather than
        // as text.
        unnamed.getJSONObject("place").put("altName", JSONObject.NULL);
        server.pin(unnamed);
        MapHost first = syncing();
        assertTrue(Js.await(() -> first.js.event("onPinnedPlacesLoaded") != null, 10000));
        assertEquals(2, first.view.pinMarkers.size());
        ReadableArray shown = first.js.event("onVisiblePinnedPlacesChanged").getArray("visiblePinnedPlaces");
        // The order of the visible list is not assumed here, so p2 is picked from either slot by
        // its eid.
        ReadableMap p2 = shown.getMap(0).getMap("place").getString("eid").equals("p2") ? shown.getMap(0) : shown.getMap(1);
        assertNull(p2.getMap("place").getString("altName"));

        // Server changes between the two maps: p3 is new, p1 is unpinned at 2500, and p2 is
        // unpinned at 2500 and then pinned again at 2600.
        server.pin(pin("p3", 0, 37.502, 127.002, 300, 3000));
        server.unpin("p1", 2500);
        server.unpin("p2", 2500);
        server.pin(pin("p2", 0, 37.501, 127.001, 200, 2600));
        MapHost second = syncing();
        // Before its sync finishes, the second map already shows both stored rows, including p1,
        // which the server has since unpinned.
        assertNotNull(second.view.pinMarkers.get("location:p1"));
        assertNotNull(second.view.pinMarkers.get("location:p2"));
        assertTrue(Js.await(() -> second.js.event("onPinnedPlacesLoaded") != null, 10000));
        // After the sync, p1's unpin removes it, while p2 stays because its re-pin at 2600 is
        // newer than its unpin at 2500.
        assertNull(second.view.pinMarkers.get("location:p1"));
        assertNotNull(((PlaceMarker) second.view.pinMarkers.get("location:p3")).marker.getMap());
        assertNotNull(((PlaceMarker) second.view.pinMarkers.get("location:p2")).marker.getMap());
        // The second sync pages from the newest stored updatedAt, which is p2's 2000 s, or 33 min
        // 20 s past the epoch, with 100 rows per page; either UTC suffix is accepted.
        assertTrue(server.requests().contains("/pinned_places?count=100&after=1970-01-01T00:33:20+0000")
                || server.requests().contains("/pinned_places?count=100&after=1970-01-01T00:33:20Z"));
        assertEquals(2, second.js.event("onVisiblePinnedPlacesChanged").getArray("visiblePinnedPlaces").size());
        // storedEids sorts by eid, so the expected list is alphabetical.
        assertEquals(List.of("p2", "p3"), storedEids(second));
    }

    @Test
    public void storedPinsShowWhileTheServerFailsAndTheRequestIsRetried() throws Exception {
        server.pin(pin("p1", 0, 37.50, 127.00, 100, 1000));
        MapHost first = syncing();
        assertTrue(Js.await(() -> first.js.event("onPinnedPlacesLoaded") != null, 10000));
        server.pin(pin("p2", 0, 37.501, 127.001, 200, 2000));
        // Only the next request fails, so the second map's first fetch errors out and a later one
        // succeeds.
        server.failNext(1);
        MapHost map = syncing();
        // p1 comes from the local store and is on the map at once, even though the request fails.
        assertNotNull(((PlaceMarker) map.view.pinMarkers.get("location:p1")).marker.getMap());
        // p2 appears only after a retry, so this wait is longer at 15 s.
        assertTrue(Js.await(() -> map.view.pinMarkers.get("location:p2") != null, 15000));
        // At least three requests: the first map's load, the failed fetch and the retry.
        assertTrue(requested("/pinned_places", 3));
    }

    static List<String> storedEids(MapHost map) {
        // Reads the view's pin store directly, so the check sees what was saved and not what was
        // drawn.
        SQLiteDatabase db = map.view.pinDatabase.openDatabase();
        List<String> eids = new ArrayList<>();
        // Ordering by place_eid makes the list deterministic, so list equality can be used.
        try (Cursor cursor = db.rawQuery("SELECT place_eid FROM pinned_places ORDER BY place_eid", null)) {
            while (cursor.moveToNext()) eids.add(cursor.getString(0));
        }
        // The cursor is already closed by the try block; the database handle is closed here
        // afterwards.
        db.close();
        return eids;
    }

    /** Pins as JavaScript saves them: updatePlaceStatus with a place and its userPin. */
    static MapHost pinned(String... spec) throws Exception {
        // Unlike syncing(), this sets no device or load flag, so pins come only from the given
        // saves; ready() runs first so each save lands on a running map, and Js.idle drains the
        // queued work so markers and events exist on return.
        MapHost map = new MapHost();
        map.manager.setInitialCenterCoordinate(map.view, Js.map("{\"latitude\": 37.5, \"longitude\": 127.0}"));
        map.manager.setInitialZoomLevel(map.view, 14);
        map.manager.setMode(map.view, "pinned_places");
        map.ready();
        for (String json : spec) {
            map.module.updatePlaceStatus(MapHost.TAG, Js.map(json));
        }
        Js.idle();
        return map;
    }

    static String place(String eid, int spaceId, double lat, double lng, int createdAt, String extra) throws Exception {
        JSONObject place = MapHost.place(eid, spaceId, lat, lng, "cafe");
        // Wraps the comma-separated fragment in braces, so an empty extra parses to an empty
        // object and adds nothing.
        JSONObject more = new JSONObject("{" + extra + "}");
        for (java.util.Iterator<String> it = more.keys(); it.hasNext(); ) {
            String k = it.next();
            // Keys in extra overwrite same-named fields from MapHost.place.
            place.put(k, more.get(k));
        }
        // The userPin object is what makes the place count as pinned;
        // pinCommandsSaveAnswerSelectAndRemove sends a place without one, and that pin is dropped.
        place.put("userPin", new JSONObject().put("memo", "").put("linkUrl", "").put("createdAtInSeconds", createdAt)
                .put("mode", "star").put("rating", 0).put("ratingOld", "").put("ratedAtInSeconds", 0));
        return place.toString();
    }

    private static List<String> visible(ReadableMap event) {
        ReadableArray places = event.getArray("visiblePinnedPlaces");
        List<String> eids = new ArrayList<>();
        // Keeps eids in event order, so assertions check order as well as membership.
        for (int i = 0; i < places.size(); i++) eids.add(places.getMap(i).getMap("place").getString("eid"));
        return eids;
    }

    @Test
    public void aSpaceSharesOneStackedMarkerAndTapsSelectAndClear() throws Exception {
        // a and b share space 9 and the same point, so they fold into the one marker keyed
        // space:9; far has spaceId 0 and gets its own location key.
        MapHost map = pinned(place("a", 9, 37.5, 127.0, 10, "\"parkingType\": \"paid\""), place("b", 9, 37.5, 127.0, 20, ""),
                place("far", 0, 37.51, 127.01, 30, ""));
        PlaceMarker group = (PlaceMarker) map.view.pinMarkers.get("space:9");
        assertEquals(2, group.places.size());
        // A stacked marker draws a wider icon than a single pin.
        assertTrue(group.marker.getIcon().getBitmap(map.js.activity).getWidth() > PlaceMarker.pinSize.getWidth());
        group.marker.performClick();
        ReadableMap tapped = map.js.event("onUserPinTapped");
        // Tapping a group selects no single place, which is reported as index -1; the selected pin
        // still lists both grouped places.
        assertEquals(-1, tapped.getInt("selectedIndex"));
        assertEquals(List.of("b", "a", "far"), visible(tapped));
        assertEquals(2, tapped.getMap("selectedUserPin").getArray("pinnedPlaces").size());

        // Selects a inside the group by space id and eid.
        map.module.changePinnedPlaceOnMapView(MapHost.TAG, 9, "a");
        Js.idle();
        assertEquals("a", map.view.selectedPinnedPlace.place.entityId);
        // Tapping the group again clears the selection instead of keeping a.
        group.marker.performClick();
        assertNull(map.view.selectedPinnedPlace);
        assertEquals(-1, map.js.event("onUserPinTapped").getInt("selectedIndex"));

        // "b" fails the parking filter and leaves the group; a later filter keeps "a" on the map.
        map.module.setParkingPinnedPlaces(MapHost.TAG, true, new Js.Result());
        map.module.setTypeKeywordPinnedPlaces(MapHost.TAG, "cafe", new Js.Result());
        Js.idle();
        // Filters stack: parking alone already drops b and far, and the cafe keyword keeps a.
        assertEquals(List.of("a"), visible(map.js.event("onVisiblePinnedPlacesChanged")));
    }

    @Test
    public void filtersNarrowTheVisiblePlacesAndSortKeysOrderThem() throws Exception {
        // The attributes are spread so that each filter below leaves one eid: zeta has paid
        // parking, attractive and pub; alpha is bookable and lavish; mid has none.
        MapHost map = pinned(
                place("zeta", 0, 37.5, 127.0, 10, "\"parkingType\": \"paid\", \"attractive\": true, \"typeKeywords\": [\"pub\"]"),
                place("alpha", 0, 37.503, 127.003, 30, "\"bookingType\": \"bookable\", \"costRange\": {\"rating\": \"lavish\"}"),
                place("mid", 0, 37.501, 127.001, 20, ""));
        Js.Result called = new Js.Result();
        map.module.setParkingPinnedPlaces(MapHost.TAG, true, called);
        Js.idle();
        // A filter change that alters the list settles its result.
        assertTrue(called.settled);
        assertEquals(List.of("zeta"), visible(map.js.event("onVisiblePinnedPlacesChanged")));
        Js.Result unchanged = new Js.Result();
        int events = map.js.count("onVisiblePinnedPlacesChanged");
        map.module.setParkingPinnedPlaces(MapHost.TAG, true, unchanged);
        Js.idle();
        // Repeating the same value is expected to leave the result unsettled and to emit no new
        // event.
        assertFalse(unchanged.settled);
        assertEquals(events, map.js.count("onVisiblePinnedPlacesChanged"));
        // Parking is switched off before the loop, so each filter starts from all three places.
        map.module.setParkingPinnedPlaces(MapHost.TAG, false, new Js.Result());

        // Each pair is a filter name and the one eid it should leave visible.
        String[][] filters = {{"booking", "alpha"}, {"attractive", "zeta"}, {"type", "zeta"}, {"cost", "alpha"}};
        for (String[] filter : filters) {
            switch (filter[0]) {
                case "booking": map.module.setBookingPinnedPlaces(MapHost.TAG, true, new Js.Result()); break;
                case "attractive": map.module.setAttractivePinnedPlaces(MapHost.TAG, true, new Js.Result()); break;
                case "type": map.module.setTypeKeywordPinnedPlaces(MapHost.TAG, "pub", new Js.Result()); break;
                default: map.module.setCostRatingsPinnedPlaces(MapHost.TAG, Js.map("{\"cheap\": false, \"decent\": false, \"formal\": false, \"lavish\": true}"), new Js.Result());
            }
            Js.idle();
            assertEquals(filter[0], List.of(filter[1]), visible(map.js.event("onVisiblePinnedPlacesChanged")));
            // Clears every filter with the latest sort, so all three places are back before the
            // next filter.
            map.module.setAllFiltersPinnedPlaces(MapHost.TAG, null, "latest", null, false, false, false, false, new Js.Result());
            Js.idle();
            assertEquals(3, visible(map.js.event("onVisiblePinnedPlacesChanged")).size());
        }

        map.module.setSortKeyPinnedPlaces(MapHost.TAG, "alphabetical", new Js.Result());
        Js.idle();
        assertEquals(List.of("alpha", "mid", "zeta"), visible(map.js.event("onVisiblePinnedPlacesChanged")));
        map.module.setSortKeyPinnedPlaces(MapHost.TAG, "distance", new Js.Result());
        Js.idle();
        // Distance from the 37.5, 127.0 centre: zeta sits on it, mid is 0.001 degrees off on each
        // axis, and alpha 0.003.
        assertEquals(List.of("zeta", "mid", "alpha"), visible(map.js.event("onVisiblePinnedPlacesChanged")));
        map.module.setSortKeyPinnedPlaces(MapHost.TAG, "latest", new Js.Result());
        Js.idle();
        // Latest orders by pin createdAt, newest first: alpha 30, mid 20, zeta 10.
        assertEquals(List.of("alpha", "mid", "zeta"), visible(map.js.event("onVisiblePinnedPlacesChanged")));
    }

    @Test
    public void notRatedOnlyKeepsUnratedPins() throws Exception {
        JSONObject rated = new JSONObject(place("rated", 0, 37.5, 127.0, 10, ""));
        // A rating of 4.0 marks this pin as rated; open stays at 0.
        rated.getJSONObject("userPin").put("rating", 4.0);
        MapHost map = pinned(rated.toString(), place("open", 0, 37.501, 127.0, 20, ""));
        map.module.setNotRatedOnlyPinnedPlaces(MapHost.TAG, true, new Js.Result());
        Js.idle();
        assertEquals(List.of("open"), visible(map.js.event("onVisiblePinnedPlacesChanged")));
        map.module.setAllFiltersPinnedPlaces(MapHost.TAG, null, "latest", null, false, false, false, false, new Js.Result());
        // The first call clears all filters; in the second the third boolean is true, and the test
        // expects that to bring the not-rated filter back.
        map.module.setAllFiltersPinnedPlaces(MapHost.TAG, null, "latest", null, false, false, true, false, new Js.Result());
        Js.idle();
        assertEquals(List.of("open"), visible(map.js.event("onVisiblePinnedPlacesChanged")));
    }

    @Test
    public void pinCommandsSaveAnswerSelectAndRemove() throws Exception {
        MapHost map = pinned(place("a", 0, 37.51, 127.01, 10, ""), place("b", 0, 37.5, 127.0, 20, ""));
        assertEquals(List.of("a", "b"), storedEids(map));
        Js.Result isPinned = new Js.Result();
        map.module.isPlacePinned(MapHost.TAG, "a", isPinned);
        Js.Result pinMap = new Js.Result();
        map.module.getUserPin(MapHost.TAG, 0, "a", pinMap);
        Js.idle();
        // Both answers are read only after Js.idle has drained the queued work.
        assertEquals(true, isPinned.args[0]);
        assertEquals("a", ((ReadableMap) pinMap.args[0]).getArray("pinnedPlaces").getMap(0).getMap("place").getString("eid"));

        int taps = map.js.count("onUserPinTapped");
        // This selection emits no onUserPinTapped, unlike selectPinnedPlaceOnMapView below.
        map.module.changePinnedPlaceOnMapView(MapHost.TAG, 0, "b");
        Js.idle();
        assertEquals("b", map.view.selectedPinnedPlace.place.entityId);
        assertEquals(taps, map.js.count("onUserPinTapped"));
        // Selecting also moves the camera onto a at 37.51 and emits exactly one tap event.
        map.module.selectPinnedPlaceOnMapView(MapHost.TAG, 0, "a");
        Js.idle();
        assertEquals(37.51, map.view.naverMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(taps + 1, map.js.count("onUserPinTapped"));
        assertEquals("a", map.view.selectedPinnedPlace.place.entityId);
        map.module.clearPinSelectionOnMapView(MapHost.TAG);
        Js.idle();
        assertNull(map.view.selectedPinMarker);

        map.module.unpinPlace(MapHost.TAG, "a");
        Js.idle();
        assertEquals(List.of("b"), storedEids(map));
        assertEquals(List.of("b"), visible(map.js.event("onVisiblePinnedPlacesChanged")));
        // Saving b again without a userPin unpins it, which empties the store.
        map.module.updatePlaceStatus(MapHost.TAG, Js.map(MapHost.place("b", 0, 37.5, 127.0, "cafe").toString()));
        Js.Result gone = new Js.Result();
        map.module.isPlacePinned(MapHost.TAG, "b", gone);
        Js.idle();
        assertEquals(false, gone.args[0]);
        assertEquals(List.of(), storedEids(map));

        // A map with no mode prop still saves the pin and emits onPinnedPlacesLoaded.
        MapHost modeless = new MapHost().ready();
        modeless.module.updatePlaceStatus(MapHost.TAG, Js.map(place("c", 0, 37.5, 127.0, 30, "")));
        Js.idle();
        assertNotNull(modeless.js.event("onPinnedPlacesLoaded"));
    }

    @Test
    public void resetDropsTheStoreAndAnotherSchemaVersionRebuildsIt() throws Exception {
        MapHost map = pinned(place("a", 0, 37.5, 127.0, 10, ""));
        File version = new File(map.js.activity.getDataDir(), "schema_version");
        assertEquals("2", new String(Files.readAllBytes(version.toPath())));
        // Writing "1" makes the stored version differ, so the next map rebuilds the store and
        // drops a; the file then reads "2" again.
        try (FileOutputStream out = new FileOutputStream(version)) {
            out.write("1".getBytes());
        }
        MapHost rebuilt = pinned();
        assertEquals(List.of(), storedEids(rebuilt));
        assertEquals("2", new String(Files.readAllBytes(version.toPath())));

        // Reset deletes the version file and drops pinned_places; the sqlite_master query checks
        // that the table is gone and not just empty.
        rebuilt.module.resetDatabase(MapHost.TAG);
        Js.idle();
        assertFalse(version.exists());
        SQLiteDatabase db = rebuilt.view.pinDatabase.openDatabase();
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='pinned_places'", null)) {
            assertFalse(tables.moveToFirst());
        }
        db.close();
    }
}
