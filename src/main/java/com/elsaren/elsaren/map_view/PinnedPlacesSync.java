/*
 * Keeps a local SQLite copy of the user's pinned places in step with a server and passes each
 * place to the host map view. Construction compares a schema version number kept in a small file
 * and drops and recreates the pinned_places table when it differs. load() first replays stored
 * rows into the host, then starts a chain of GET requests. Pinned pages are fetched, upserted and
 * pushed to the host until a page comes back short, after which places unpinned since lastSyncDate
 * are deleted. Methods that need the database open a fresh handle through openDatabase() and close
 * it when done, while deletePlace and upsertPlace work on a handle the caller passes in, and a
 * failed request restarts the chain after ten seconds.
 */
package com.elsaren.elsaren.map_view;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.naver.maps.geometry.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinnedPlacesSync {

    /**
     * Version number written to the schema_version file after a successful createSchema(). When
     * the stored number differs, the constructor drops the table, so raising this value discards
     * every locally cached pin on the next start. queryLatestUpdateTime() then returns null, and
     * the first pinned request asks for everything again.
     */
    static int SCHEMA_VERSION = 2;
    /**
     * Page size sent as count on each pinned request, and also the threshold that ends paging: a
     * page yielding fewer parsed entries than this is taken as the last one.
     */
    static int BATCH_SIZE = 100;
    /**
     * Where pinned and unpinned places are fetched from.
     */
    static String BASE_URL = "https://tiles.example";

    /**
     * Source of the Android Context, the request header options and the pin callbacks putUserPin,
     * addPinToGroup, removeUserPin, refreshPins and emitPinnedPlacesChanged.
     */
    PlaceMapView host;
    /**
     * Lower bound sent as after on the unpinned request; null until load() runs. It is assigned
     * only in load(), so it stays fixed for the rest of the session even as later pinned pages
     * move the stored updated_at forward.
     */
    Date lastSyncDate;

    /**
     * One Volley queue per instance, built from the host's context; every pinned and unpinned
     * request goes through it.
     */
    private RequestQueue queue;

    /**
     * The schema check runs synchronously on the caller's thread before any request can be made.
     * Example: on first install no schema_version file exists, so readSchemaVersion() gives 0,
     * which differs from 2. Any leftover pinned_places table is dropped, then recreated with its
     * indexes, and 2 is written to the file.
     */
    public PinnedPlacesSync(PlaceMapView host) {

        this.host = host;
        this.queue = Volley.newRequestQueue(
                host.getContext()
        );

        int oldSchemaVersion = this.readSchemaVersion();

        // A mismatch alone is not enough to drop, because the table may not exist yet and DROP
        // TABLE on a missing table fails in SQLite.
        if (SCHEMA_VERSION != oldSchemaVersion) {
            if (hasPinnedTable()) {
                this.dropPinnedTable();
            }
        }

        // Runs whether or not a drop happened, so a matching version file with a missing table
        // still gets the table back.
        if (!hasPinnedTable()) {
            this.createSchema();
        }
    }

    /**
     * Looks the table up in sqlite_master instead of querying it, so absence yields false rather
     * than an error. Also returns false when openDatabase() gives null.
     */
    private boolean hasPinnedTable() {
        SQLiteDatabase db = this.openDatabase();
        boolean hasTable = false;
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='pinned_places' LIMIT 1", null);
            hasTable = cursor.moveToFirst();
            cursor.close();
            this.closeDatabase(db);
        }
        return hasTable;
    }

    /**
     * Creates the table, a unique index on place_eid that lets upsertPlace rely on at most one row
     * per place, and an index on updated_at that serves queryLatestUpdateTime's ORDER BY ... DESC
     * LIMIT 1. The version file is written only when all three statements ran. If the database
     * could not be opened, the flags stay false and no file is written, so the next construction
     * tries again.
     */
    private void createSchema() {

        SQLiteDatabase db = this.openDatabase();

        boolean tableCreated = false;
        boolean indexEidCreated = false;
        boolean indexUpdatedAtCreated = false;

        if (db != null) {

            // Times (created_at, rated_at, updated_at) are stored as whole seconds since the
            // epoch, list and map fields as JSON text, and booleans as 0 or 1. id is an INTEGER
            // PRIMARY KEY, so SQLite assigns it on insert.
            final String sql = "CREATE TABLE pinned_places (id INTEGER PRIMARY KEY, memo TEXT, link_url TEXT, created_at INTEGER, mode TEXT, rating REAL, rating_old TEXT, rated_at INTEGER, updated_at INTEGER, place_eid TEXT, place_gid TEXT, place_country_nid TEXT, place_space_id INTEGER, place_name TEXT, place_alt_name TEXT, place_branch TEXT, place_status TEXT, place_category TEXT, place_icon TEXT, place_type TEXT, place_subtype TEXT, place_type_keywords TEXT, place_menu_keywords TEXT, place_cost_range TEXT, place_operation_type TEXT, place_attractive INTEGER, place_newly_opened INTEGER, place_parking_type TEXT, place_booking_type TEXT, place_has_room INTEGER, place_booking_methods TEXT, place_remarks TEXT, place_default_photo TEXT, place_default_photos TEXT, place_popularity REAL, place_rating_score REAL, place_ratings_count INTEGER, place_posts_count INTEGER, place_country_calling_code TEXT, place_phone_number TEXT, place_state_name TEXT, place_short_address_text TEXT, place_custom_address_text TEXT, place_address_with_space_text TEXT, place_address_text TEXT, place_alt_address_text TEXT, place_location_latitude REAL, place_location_longitude REAL, place_timezone_offset INTEGER, place_business_hours TEXT, place_sns_url TEXT, place_naver_id INTEGER, place_google_id TEXT)";

            db.execSQL(sql);
            tableCreated = true;
            Log.d("KKK", "pinned_places table created!");

            db.execSQL("CREATE UNIQUE INDEX place_eid ON pinned_places (place_eid)");
            indexEidCreated = true;
            Log.d("KKK", "pinned_places index `place_eid` created!");

            db.execSQL("CREATE INDEX updated_at ON pinned_places (updated_at)");
            indexUpdatedAtCreated = true;
            Log.d("KKK", "pinned_places index `updated_at` created!");

            this.closeDatabase(db);

        }

        if (tableCreated && indexEidCreated && indexUpdatedAtCreated) {

            // The version lives in a plain file in the app's data directory rather than in the
            // database, so it survives a dropped table. The number is written as decimal text such
            // as "2", which is what readSchemaVersion() parses.
            File f = new File(this.host.getContext().getDataDir(), "schema_version");

            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(f);
                fos.write(String.format("%d", SCHEMA_VERSION).getBytes());
            } catch (IOException e) {
                Log.d("KKK", e.toString());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Formats with the zone forced to GMT, so the same instant gives the same string on every
     * device. Example: the instant at epoch second 0 starts "1970-01-01T00:00:00", followed by the
     * zone suffix. Building a new formatter per call means no SimpleDateFormat instance, which is
     * not thread-safe, is shared across threads.
     */
    private String formatDate(Date date) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(date);
    }

    /**
     * With after null the URL carries only count and has no lower bound, which happens when the
     * table is empty; otherwise after is the newest stored updated_at. Example: count 100 and an
     * empty table give BASE_URL + "/pinned_places?count=100".
     */
    private void requestPinnedPlaces(int count, Date after, MapDataCallback callback) {

        String url;

        if (after != null) {
            Log.d("KKK", "dtiles - after " + after.toString());
            url = String.format("%s/pinned_places?count=%d&after=%s", BASE_URL, count, this.formatDate(after));
        } else {
            Log.d("KKK", "dtiles - all");
            url = String.format("%s/pinned_places?count=%d", BASE_URL, count);
        }
        JsonArrayRequest req = this.newAuthRequest(url, callback);
        // Sets a 20000 ms initial timeout with Volley's default retry count and backoff
        // multiplier. Only when those retries are exhausted does the error listener fire, and with
        // it the ten-second restart.
        req.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        this.queue.add(req);
    }

    /**
     * after must not be null, because formatDate(null) would throw. This relies on load() having
     * set lastSyncDate before the pinned chain reaches fetchUnpinnedPlaces().
     */
    private void requestUnpinnedPlaces(Date after, MapDataCallback callback) {

        String url = String.format("%s/unpinned_places?after=%s", BASE_URL, this.formatDate(after));

        JsonArrayRequest req = this.newAuthRequest(url, callback);
        req.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        this.queue.add(req);
    }

    /**
     * Runs DROP TABLE without IF EXISTS, which is why the constructor checks hasPinnedTable()
     * first. A null handle from openDatabase() makes this a no-op.
     */
    private void dropPinnedTable() {
        SQLiteDatabase db = this.openDatabase();
        if (db != null) {
            db.execSQL("DROP TABLE pinned_places");
            Log.d("KKK", "pinned_places table dropped!");
            this.closeDatabase(db);
        }
    }

    /**
     * Returns the newest updated_at as a Date, or null when the table is empty or the newest value
     * is 0 or less; null makes requestPinnedPlaces ask without an after bound. Example: a stored
     * 1700000000 seconds becomes new Date(1700000000000). The handle from openDatabase() is used
     * without a null check, so this requires the database to open.
     */
    private Date queryLatestUpdateTime() {
        long updatedAt = 0;
        SQLiteDatabase db = this.openDatabase();
        Cursor cursor = db.rawQuery("SELECT updated_at FROM pinned_places ORDER BY updated_at DESC LIMIT 1", null);
        if (cursor.moveToFirst()) {
            updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
        }
        cursor.close();
        this.closeDatabase(db);
        if (updatedAt > 0) {
            return new Date(updatedAt * 1000L);
        }
        return null;
    }

    /**
     * Returns 0 both when the file is missing and when reading or parsing fails. For example, an
     * empty file makes readLine() return null and Integer.parseInt throw. Since SCHEMA_VERSION is
     * not 0, either case leads the constructor to drop and recreate the table.
     */
    private int readSchemaVersion() {
        File f = new File(this.host.getContext().getDataDir(), "schema_version");
        if (f.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(f));
                String line = br.readLine();
                br.close();
                return Integer.parseInt(line);
            } catch (Exception e) {
                Log.d("KKK", e.toString());
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Rebuilds in-memory pins from every stored row without touching the network, so pins can
     * appear before the first response. The column indexes read below follow the SELECT list order
     * from 0 to 51, so adding or reordering a column in the query means shifting every index after
     * it.
     */
    private void loadLocalPinnedPlaces() {

        SQLiteDatabase db = this.openDatabase();
        Cursor cursor = db.rawQuery("SELECT memo, link_url, created_at, mode, rating, rating_old, rated_at, updated_at, place_eid, place_gid, place_country_nid, place_space_id, place_name, place_alt_name, place_branch, place_status, place_category, place_icon, place_type, place_subtype, place_type_keywords, place_menu_keywords, place_cost_range, place_operation_type, place_attractive, place_newly_opened, place_parking_type, place_booking_type, place_has_room, place_booking_methods, place_remarks, place_default_photo, place_default_photos, place_popularity, place_rating_score, place_ratings_count, place_posts_count, place_country_calling_code, place_phone_number, place_state_name, place_short_address_text, place_custom_address_text, place_address_with_space_text, place_address_text, place_alt_address_text, place_location_latitude, place_location_longitude, place_timezone_offset, place_business_hours, place_sns_url, place_naver_id, place_google_id FROM pinned_places", null);

        // moveToFirst() is false for an empty table, in which case the do-while never runs and
        // nothing reaches the host.
        if (cursor.moveToFirst()) {
            do {
                // Any exception while reading or decoding one row, such as malformed JSON text, is
                // logged and only that row is skipped; the loop moves on to the next row.
                try {

                    String memo = cursor.getString(0);
                    String linkUrl = cursor.getString(1);
                    // Timestamps are in seconds; getInt returns 0 for a NULL column, which becomes
                    // the epoch date below.
                    int createdAt = cursor.getInt(2);
                    String mode = cursor.getString(3);
                    double rating = cursor.getDouble(4);
                    String ratingOld = cursor.getString(5);
                    int ratedAt = cursor.getInt(6);
                    int updatedAt = cursor.getInt(7);

                    String placeEid = cursor.getString(8);
                    String placeGid = cursor.getString(9);
                    String placeCountryNid = cursor.getString(10);

                    int placeSpaceId = cursor.getInt(11);
                    String placeName = cursor.getString(12);
                    String placeAltName = cursor.getString(13);
                    String placeBranch = cursor.getString(14);
                    String placeStatus = cursor.getString(15);

                    String placeCategory = cursor.getString(16);
                    String placeIcon = cursor.getString(17);
                    String placeType = cursor.getString(18);
                    String placeSubtype = cursor.getString(19);
                    String placeTypeKeywords = cursor.getString(20);
                    String placeMenuKeywords = cursor.getString(21);
                    String placeCostRange = cursor.getString(22);
                    String placeOperationType = cursor.getString(23);
                    // Booleans were stored as 0 or 1, so any positive value reads as true.
                    boolean placeAttractive = cursor.getInt(24) > 0;
                    boolean placeNewlyOpened = cursor.getInt(25) > 0;

                    String placeParkingType = cursor.getString(26);
                    String placeBookingType = cursor.getString(27);
                    boolean placeHasRoom = cursor.getInt(28) > 0;
                    String placeBookingMethods = cursor.getString(29);
                    String placeRemarks = cursor.getString(30);
                    String placeDefaultPhoto = cursor.getString(31);
                    String placeDefaultPhotos = cursor.getString(32);

                    double placePopularity = cursor.getDouble(33);
                    double placeRatingScore = cursor.getDouble(34);
                    int placeRatingsCount = cursor.getInt(35);
                    int placePostsCount = cursor.getInt(36);

                    String placeCountryCallingCode = cursor.getString(37);
                    String placePhoneNumber = cursor.getString(38);
                    String placeStateName = cursor.getString(39);
                    String placeShortAddressText = cursor.getString(40);
                    String placeCustomAddressText = cursor.getString(41);
                    String placeAddressWithSpaceText = cursor.getString(42);
                    String placeAddressText = cursor.getString(43);
                    String placeAltAddressText = cursor.getString(44);

                    double placeLocationLatitude = cursor.getDouble(45);
                    double placeLocationLongitude = cursor.getDouble(46);
                    int placeTimezoneOffset = cursor.getInt(47);
                    String placeBusinessHours = cursor.getString(48);
                    String placeSnsUrl = cursor.getString(49);
                    int placeNaverId = cursor.getInt(50);
                    String placeGoogleId = cursor.getString(51);

                    // Multiplying by 1000L widens to long before the multiply, so second values
                    // such as 1700000000 do not overflow int; that one gives 1700000000000 ms.
                    Date createdAtDate = new Date(createdAt * 1000L);
                    Date ratedAtDate = new Date(ratedAt * 1000L);
                    Date updatedAtDate = new Date(updatedAt * 1000L);

                    // Only cost range and default photo may be NULL and stay null here. The other
                    // JSON columns are parsed unconditionally, and a parse failure sends the row
                    // to the catch below.
                    ArrayList<String> typeKeywordsList = Place.parseStringList(new JSONArray(placeTypeKeywords));
                    ArrayList<String> menuKeywordsList = Place.parseStringList(new JSONArray(placeMenuKeywords));
                    HashMap<String, Object> costRange = null;
                    JSONObject costRangeObject = placeCostRange != null ? new JSONObject(placeCostRange) : null;
                    if (costRangeObject != null) {
                        costRange = Place.parseMap(costRangeObject);
                    }

                    ArrayList<HashMap<String, Object>> bookingMethods = Place.parseObjectList(new JSONArray(placeBookingMethods));
                    HashMap<String, Object> remarks = Place.parseMap(new JSONObject(placeRemarks));

                    HashMap<String, Object> defaultPhoto = null;
                    JSONObject defaultPhotoObject = placeDefaultPhoto != null ? new JSONObject(placeDefaultPhoto) : null;
                    if (defaultPhotoObject != null) {
                        defaultPhoto = Place.parseMap(defaultPhotoObject);
                    }
                    ArrayList<HashMap<String, Object>> defaultPhotos = Place.parseObjectList(new JSONArray(placeDefaultPhotos));

                    HashMap<String, Object> businessHours = Place.parseMap(new JSONObject(placeBusinessHours));

                    // Arguments follow Place's constructor order, which differs from the table's
                    // column order (location comes before the photo fields here), so match by name
                    // when changing either side.
                    Place place = new Place(
                            placeEid,
                            placeGid,
                            placeCountryNid,
                            placeSpaceId,
                            placeName,
                            placeAltName,
                            placeBranch,
                            placeStatus,
                            placeCategory,
                            placeIcon,
                            placeType,
                            placeSubtype,
                            typeKeywordsList,
                            menuKeywordsList,
                            costRange,
                            placeOperationType,
                            placeAttractive,
                            placeNewlyOpened,
                            placeParkingType,
                            placeBookingType,
                            placeHasRoom,
                            bookingMethods,
                            remarks,
                            placeCountryCallingCode,
                            placePhoneNumber,
                            placeStateName,
                            placeShortAddressText,
                            placeCustomAddressText,
                            placeAddressWithSpaceText,
                            placeAddressText,
                            placeAltAddressText,
                            new LatLng(placeLocationLatitude, placeLocationLongitude),
                            defaultPhoto,
                            defaultPhotos,
                            placePopularity,
                            placeRatingScore,
                            placeRatingsCount,
                            placePostsCount,
                            placeTimezoneOffset,
                            businessHours,
                            placeSnsUrl,
                            placeNaverId,
                            placeGoogleId
                    );

                    PinnedPlaceInfo pinnedPlaceInfo = new PinnedPlaceInfo(
                            memo,
                            linkUrl,
                            createdAtDate,
                            mode,
                            rating,
                            ratingOld,
                            ratedAtDate,
                            updatedAtDate,
                            place);

                    // The same pair of host calls is made for network results in
                    // fetchPinnedPlaces, so stored and fetched pins reach the host the same way.
                    this.host.putUserPin(pinnedPlaceInfo);
                    this.host.addPinToGroup(pinnedPlaceInfo);

                } catch (Exception e) {
                    Log.d("KKK", e.toString());
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        this.closeDatabase(db);
    }

    /**
     * Builds a GET request (Volley method 0) with no body. A JSON array result goes to
     * callback.onJsonLoaded and a failure goes to callback.onPlaceLoaded. The anonymous subclass
     * overrides getHeaders() to send the session token and device details from
     * host.pinnedPlacesOptions with every request.
     */
    private JsonArrayRequest newAuthRequest(String url, MapDataCallback callback) {
        return new JsonArrayRequest(0, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        callback.onJsonLoaded(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onPlaceLoaded(error);
            }
        }) {
            @Override
            public Map getHeaders() {
                // Volley asks for headers when the request is sent, so the values reflect the
                // pinnedPlacesOptions at send time, not at construction.
                HashMap headers = new HashMap();
                headers.put("Session-Token", PinnedPlacesSync.this.host.pinnedPlacesOptions.getString("sessionToken"));
                headers.put("OS", PinnedPlacesSync.this.host.pinnedPlacesOptions.getString("os"));
                headers.put("OS-Version", PinnedPlacesSync.this.host.pinnedPlacesOptions.getString("osVersion"));
                headers.put("App-Version", PinnedPlacesSync.this.host.pinnedPlacesOptions.getString("appVersion"));
                // appBuild is read as an integer and turned into text, because the header map
                // carries string values.
                headers.put("App-Build", String.valueOf(PinnedPlacesSync.this.host.pinnedPlacesOptions.getInt("appBuild")));
                headers.put("Manufacturer", PinnedPlacesSync.this.host.pinnedPlacesOptions.getString("manufacturer"));
                headers.put("Model", PinnedPlacesSync.this.host.pinnedPlacesOptions.getString("model"));
                headers.put("Language-Code", PinnedPlacesSync.this.host.pinnedPlacesOptions.getString("languageCode"));
                headers.put("Country-Code", PinnedPlacesSync.this.host.pinnedPlacesOptions.getString("countryCode"));
                headers.put("SIM-Country-Code", PinnedPlacesSync.this.host.pinnedPlacesOptions.getString("simCountryCode"));
                headers.put("Carrier-Name", PinnedPlacesSync.this.host.pinnedPlacesOptions.getString("carrierName"));
                headers.put("Location-Status", PinnedPlacesSync.this.host.pinnedPlacesOptions.getString("locationStatus"));
                headers.put("Content-Type", "application/json");
                headers.put("Background", "0");
                return headers;
            }
        };
    }

    /**
     * Fetches one page of pinned places newer than the latest stored updated_at, and through its
     * callback either asks for the next page or moves on to unpins. On error it restarts itself
     * after 10 seconds from a scheduled thread, so this method can also run off the main thread
     * that Volley delivers responses on by default.
     */
    private void fetchPinnedPlaces() {

        MapDataCallback callback = new MapDataCallback() {

            // Captures the outer instance, so the retry lambda and later page requests call back
            // into the same sync object.
            PinnedPlacesSync sync = PinnedPlacesSync.this;

            @Override
            public void onPlaceLoaded(VolleyError error) {

                Log.d("KKK", "error: " + error.toString());

                // Creates a new single-thread executor for each failure. Calling shutdown() right
                // after scheduling still lets the delayed retry run, by the executor's default
                // policy, and lets the thread end afterwards instead of lingering.
                final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();

                service.schedule(() -> {
                    sync.fetchPinnedPlaces();
                }, 10, TimeUnit.SECONDS);

                service.shutdown();
            }

            @Override
            public void onJsonLoaded(JSONArray array) {

                final ArrayList<PinnedPlaceInfo> pinnedPlacesList = new ArrayList<>();

                // Entries that fail to parse are logged and dropped, so the list can be shorter
                // than the array.
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject object = array.getJSONObject(i);
                        PinnedPlaceInfo pinnedPlaceInfo = new PinnedPlaceInfo(object);
                        pinnedPlacesList.add(pinnedPlaceInfo);
                    } catch (JSONException e) {
                        Log.d("KKK", e.toString());
                    }
                }

                if (pinnedPlacesList.size() > 0) {

                    Log.d("KKK", "pinnedPlacesCount: " + pinnedPlacesList.size());

                    // One handle serves the whole page, and each place is stored before it is
                    // handed to the host. upsertPlace logs its own errors, so the host still
                    // receives a place even if its row could not be written.
                    SQLiteDatabase db = this.sync.openDatabase();
                    for (int i = 0; i < pinnedPlacesList.size(); i++) {
                        PinnedPlaceInfo info = pinnedPlacesList.get(i);
                        this.sync.upsertPlace(db, info);
                        PinnedPlacesSync.this.host.putUserPin(info);
                        PinnedPlacesSync.this.host.addPinToGroup(info);
                    }
                    this.sync.closeDatabase(db);
                }

                // a short page means everything is fetched; otherwise ask for the next page
                if (pinnedPlacesList.size() < PinnedPlacesSync.BATCH_SIZE) {
                    // Counts parsed entries, not array length: a page of 100 with one unparsable
                    // entry yields 99 and ends paging. Example: 37 parsed entries lead to the
                    // unpin step, while 100 lead to another pinned page.
                    this.sync.fetchUnpinnedPlaces();
                } else {
                    this.sync.fetchPinnedPlaces();
                }
            }
        };

        // Read right before each request, so a retry or next page resumes from whatever is now
        // stored and each saved page moves the bound forward; an empty table gives null and a
        // request for everything.
        Date lastDate = this.queryLatestUpdateTime();

        PinnedPlacesSync.this.requestPinnedPlaces(PinnedPlacesSync.BATCH_SIZE, lastDate, callback);
    }

    /**
     * Asks for places unpinned since lastSyncDate, deletes each one from the table, then tells the
     * host to refresh and emit a change. Errors restart the whole chain at fetchPinnedPlaces()
     * after 10 seconds, not this method alone.
     */
    private void fetchUnpinnedPlaces() {

        MapDataCallback callback = new MapDataCallback() {

            PinnedPlacesSync sync = PinnedPlacesSync.this;

            @Override
            public void onPlaceLoaded(VolleyError error) {

                Log.d("KKK", "error: " + error.toString());

                // Same delayed-restart pattern as in fetchPinnedPlaces(), so the pinned pages are
                // fetched again before the unpins are retried.
                final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();

                service.schedule(() -> {
                    sync.fetchPinnedPlaces();
                }, 10, TimeUnit.SECONDS);

                service.shutdown();
            }

            @Override
            public void onJsonLoaded(JSONArray array) {

                // An empty array skips the database but still reaches the refresh and change
                // notice below.
                if (array.length() > 0) {

                    SQLiteDatabase db = this.sync.openDatabase();

                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject val = array.getJSONObject(i);

                            final String eid = val.getString("placeEid");
                            // Converts seconds to a Date; deletePlace divides by 1000 again, so
                            // the comparison with updated_at happens in whole seconds.
                            final Date updatedAt = new Date(val.getInt("updatedAtInSeconds") * 1000L);

                            // Deletes only if the stored row is not newer than the unpin. Example:
                            // a stored updated_at of 1000 and an unpin at 1200 delete the row and
                            // the pin. A stored 1500, from a pin made after the unpin, keeps both.
                            this.sync.deletePlace(db, eid, updatedAt);
                            // A row that survives the unpin keeps its pin in memory and on the map.
                            Cursor kept = db.rawQuery("SELECT id FROM pinned_places WHERE place_eid=?", new String[]{eid});
                            if (!kept.moveToFirst()) {
                                // Rows absent after the delete, including places that were never
                                // stored, are removed from the host by eid.
                                PinnedPlacesSync.this.host.removeUserPin(eid);
                            }
                            kept.close();

                        } catch (JSONException e) {
                            // A malformed entry, for example one without placeEid, is skipped and
                            // the remaining entries are still processed.
                            Log.d("KKK", e.toString());
                        }
                    }

                    this.sync.closeDatabase(db);
                }

                // Runs on every successful response, including an empty one.
                PinnedPlacesSync.this.host.refreshPins();
                PinnedPlacesSync.this.host.emitPinnedPlacesChanged();
            }
        };

        PinnedPlacesSync.this.requestUnpinnedPlaces(this.lastSyncDate, callback);

        // Refreshes the host right away, before the unpinned response arrives, so pins upserted by
        // the pinned pages show without waiting for the unpin step.
        this.host.refreshPins();
    }

    /**
     * Callers pass a handle obtained from openDatabase(). There is no null check here, so a null
     * handle would throw.
     */
    public void closeDatabase(SQLiteDatabase db) {
        db.close();
    }

    /**
     * Deletes by place eid; with a timestamp, only rows whose updated_at in seconds is at or
     * before it. Example: a ts of 1700000000500 ms becomes 1700000000, so a row updated at
     * 1700000000 is deleted and one at 1700000001 stays. With ts null the row is deleted whatever
     * its time.
     */
    public void deletePlace(SQLiteDatabase db, String eid, Date ts) {
        if (ts != null) {
            db.execSQL("DELETE FROM pinned_places WHERE place_eid=? and updated_at<=?", new Object[]{eid, ts.getTime() / 1000});
        } else {
            db.execSQL("DELETE FROM pinned_places WHERE place_eid=?", new Object[]{eid});
        }
    }

    /**
     * Returns a new handle on every call, which the caller must close. Returns null when SQLite
     * fails to open; of the callers, only hasPinnedTable, createSchema and dropPinnedTable check
     * for that. The database directory is created first, so openOrCreateDatabase can place the
     * file there.
     */
    public SQLiteDatabase openDatabase() {
        SQLiteDatabase database = null;
        try {
            final File file = this.host.getContext().getDatabasePath("elsaren.db");
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            database = SQLiteDatabase.openOrCreateDatabase(file, null);
        } catch (SQLiteException ignored) {
        }
        return database;
    }

    /**
     * Deletes the version file and drops the table but does not recreate it. The next constructed
     * instance sees version 0 and a missing table and builds the schema again. The drop has no
     * existence check, so it expects the table to be present.
     */
    public void resetSchema() {
        File f = new File(this.host.getContext().getDataDir(), "schema_version");
        f.delete();
        this.dropPinnedTable();
    }

    /**
     * Order matters here. Stored rows go to the host first, and lastSyncDate must be set before
     * fetchPinnedPlaces(), because that chain ends in requestUnpinnedPlaces(), which formats it.
     */
    public void load() {

        Log.d("KKK", "pinned places loading started...");

        this.loadLocalPinnedPlaces();
        this.host.refreshPins();


        // Taken before any network fetch, so it reflects only what earlier sessions stored.
        Date lastDate = this.queryLatestUpdateTime();

        if (lastDate != null) {
            this.lastSyncDate = lastDate;
        } else {
            // With an empty table there is nothing stored to unpin, so the unpin query starts at
            // the current time.
            this.lastSyncDate = new Date();
        }

        this.fetchPinnedPlaces();
    }

    /**
     * Inserts or updates the row for info.place.entityId; the SELECT decides which, and the unique
     * index on place_eid keeps at most one match. Both branches convert Dates to whole seconds
     * (e.g. 1700000000999 ms becomes 1700000000), booleans to 1 or 0, and list or map fields to
     * JSON text. Cost range and default photo are left NULL when absent.
     */
    public void upsertPlace(SQLiteDatabase db, PinnedPlaceInfo info) {

        Cursor cursor = db.rawQuery("SELECT id FROM pinned_places WHERE place_eid=?", new String[]{info.place.entityId});
        boolean exists = cursor.moveToFirst();
        cursor.close();

        if (exists) {

            // Any failure while building values or running the statement, such as a null date, is
            // logged and the row is left as it was; the caller is not told.
            try {

                String memo = info.memo;
                String linkUrl = info.linkUrl;
                Long createdAt = info.createdAt.getTime() / 1000;
                String mode = info.mode;
                Double rating = info.rating;
                String ratingOld = info.ratingOld;
                Long ratedAt = info.ratedAt.getTime() / 1000;
                Long updatedAt = info.updatedAt.getTime() / 1000;

                String placeEid = info.place.entityId;

                String placeGid = info.place.groupId;
                String placeCountryNid = info.place.countryId;
                Integer placeSpaceId = info.place.spaceId;
                String placeName = info.place.placeName;
                String placeAltName = info.place.altName;
                String placeBranch = info.place.branch;
                String placeStatus = info.place.status;
                String placeCategory = info.place.category;
                String placeIcon = info.place.icon;
                String placeType = info.place.type;
                String placeSubtype = info.place.subtype;

                String placeTypeKeywords = Place.toJsonArrayString(info.place.typeKeywords);
                String placeMenuKeywords = Place.toJsonArrayString(info.place.menuKeywords);
                String placeCostRange = info.place.costRange != null ? Place.toJsonObjectString(info.place.costRange) : null;
                String placeOperationType = info.place.operationType;
                Integer placeAttractive = info.place.attractive ? 1 : 0;
                Integer placeNewlyOpened = info.place.newlyOpened ? 1 : 0;
                String placeParkingType = info.place.parkingType;
                String placeBookingType = info.place.bookingType;
                Integer placeHasRoom = info.place.hasRoom ? 1 : 0;
                String placeBookingMethods = Place.toJsonArrayString(info.place.bookingMethods);
                String placeRemarks = Place.toJsonObjectString(info.place.remarks);
                String placeDefaultPhoto = info.place.defaultPhoto != null ? Place.toJsonObjectString(info.place.defaultPhoto) : null;
                String placeDefaultPhotos = Place.toJsonArrayString(info.place.defaultPhotos);
                Double placePopularity = info.place.popularity;
                Double placeRatingScore = info.place.ratingScore;
                Integer placeRatingsCount = info.place.ratingsCount;
                Integer placePostsCount = info.place.postsCount;
                String placeCountryCallingCode = info.place.countryCallingCode;
                String placePhoneNumber = info.place.phoneNumber;
                String placeStateName = info.place.stateName;
                String placeShortAddressText = info.place.shortAddressText;
                String placeCustomAddressText = info.place.customAddressText;
                String placeAddressWithSpaceText = info.place.addressWithSpaceText;
                String placeAddressText = info.place.addressText;
                String placeAltAddressText = info.place.altAddressText;

                Double placeLocationLatitude = info.place.location.latitude;
                Double placeLocationLongitude = info.place.location.longitude;
                Integer placeTimezoneOffset = info.place.timezoneOffset;
                String placeBusinessHours = Place.toJsonObjectString(info.place.businessHours);
                String placeSnsUrl = info.place.snsUrl;
                Integer placeNaverId = info.place.naverId;
                String placeGoogleId = info.place.googleId;

                // place_eid is only the WHERE key, so the last array element must stay the eid and
                // the others must follow the SET order.
                db.execSQL("UPDATE pinned_places SET memo=?, link_url=?, created_at=?, mode=?, rating=?, rating_old=?, rated_at=?, updated_at=?, place_gid=?, place_country_nid=?, place_space_id=?, place_name=?, place_alt_name=?, place_branch=?, place_status=?, place_category=?, place_icon=?, place_type=?, place_subtype=?, place_type_keywords=?, place_menu_keywords=?, place_cost_range=?, place_operation_type=?, place_attractive=?, place_newly_opened=?, place_parking_type=?, place_booking_type=?, place_has_room=?, place_booking_methods=?, place_remarks=?, place_default_photo=?, place_default_photos=?, place_popularity=?, place_rating_score=?, place_ratings_count=?, place_posts_count=?, place_country_calling_code=?, place_phone_number=?, place_state_name=?, place_short_address_text=?, place_custom_address_text=?, place_address_with_space_text=?, place_address_text=?, place_alt_address_text=?, place_location_latitude=?, place_location_longitude=?, place_timezone_offset=?, place_business_hours=?, place_sns_url=?, place_naver_id=?, place_google_id=? WHERE place_eid=?", new Object[]{
                        memo,
                        linkUrl,
                        createdAt,
                        mode,
                        rating,
                        ratingOld,
                        ratedAt,
                        updatedAt,

                        placeGid,
                        placeCountryNid,
                        placeSpaceId,
                        placeName,
                        placeAltName,
                        placeBranch,
                        placeStatus,
                        placeCategory,
                        placeIcon,
                        placeType,
                        placeSubtype,
                        placeTypeKeywords,
                        placeMenuKeywords,
                        placeCostRange,
                        placeOperationType,
                        placeAttractive,
                        placeNewlyOpened,
                        placeParkingType,
                        placeBookingType,
                        placeHasRoom,
                        placeBookingMethods,
                        placeRemarks,
                        placeDefaultPhoto,
                        placeDefaultPhotos,
                        placePopularity,
                        placeRatingScore,
                        placeRatingsCount,
                        placePostsCount,
                        placeCountryCallingCode,
                        placePhoneNumber,
                        placeStateName,
                        placeShortAddressText,
                        placeCustomAddressText,
                        placeAddressWithSpaceText,
                        placeAddressText,
                        placeAltAddressText,
                        placeLocationLatitude,
                        placeLocationLongitude,
                        placeTimezoneOffset,
                        placeBusinessHours,
                        placeSnsUrl,
                        placeNaverId,
                        placeGoogleId,

                        placeEid
                });
            } catch (Exception e) {
                Log.d("KKK", e.toString());
            }

        } else {

            // Uses the same value conversion as the update branch; on failure nothing is inserted.
            try {

                String memo = info.memo;
                String linkUrl = info.linkUrl;
                Long createdAt = info.createdAt.getTime() / 1000;
                String mode = info.mode;
                Double rating = info.rating;
                String ratingOld = info.ratingOld;
                Long ratedAt = info.ratedAt.getTime() / 1000;
                Long updatedAt = info.updatedAt.getTime() / 1000;

                String placeEid = info.place.entityId;

                String placeGid = info.place.groupId;
                String placeCountryNid = info.place.countryId;
                Integer placeSpaceId = info.place.spaceId;
                String placeName = info.place.placeName;
                String placeAltName = info.place.altName;
                String placeBranch = info.place.branch;
                String placeStatus = info.place.status;
                String placeCategory = info.place.category;
                String placeIcon = info.place.icon;
                String placeType = info.place.type;
                String placeSubtype = info.place.subtype;

                String placeTypeKeywords = Place.toJsonArrayString(info.place.typeKeywords);
                String placeMenuKeywords = Place.toJsonArrayString(info.place.menuKeywords);
                String placeCostRange = info.place.costRange != null ? Place.toJsonObjectString(info.place.costRange) : null;
                String placeOperationType = info.place.operationType;
                Integer placeAttractive = info.place.attractive ? 1 : 0;
                Integer placeNewlyOpened = info.place.newlyOpened ? 1 : 0;
                String placeParkingType = info.place.parkingType;
                String placeBookingType = info.place.bookingType;
                Integer placeHasRoom = info.place.hasRoom ? 1 : 0;
                String placeBookingMethods = Place.toJsonArrayString(info.place.bookingMethods);
                String placeRemarks = Place.toJsonObjectString(info.place.remarks);
                String placeDefaultPhoto = info.place.defaultPhoto != null ? Place.toJsonObjectString(info.place.defaultPhoto) : null;
                String placeDefaultPhotos = Place.toJsonArrayString(info.place.defaultPhotos);
                Double placePopularity = info.place.popularity;
                Double placeRatingScore = info.place.ratingScore;
                Integer placeRatingsCount = info.place.ratingsCount;
                Integer placePostsCount = info.place.postsCount;
                String placeCountryCallingCode = info.place.countryCallingCode;
                String placePhoneNumber = info.place.phoneNumber;
                String placeStateName = info.place.stateName;
                String placeShortAddressText = info.place.shortAddressText;
                String placeCustomAddressText = info.place.customAddressText;
                String placeAddressWithSpaceText = info.place.addressWithSpaceText;
                String placeAddressText = info.place.addressText;
                String placeAltAddressText = info.place.altAddressText;

                Double placeLocationLatitude = info.place.location.latitude;
                Double placeLocationLongitude = info.place.location.longitude;
                Integer placeTimezoneOffset = info.place.timezoneOffset;
                String placeBusinessHours = Place.toJsonObjectString(info.place.businessHours);
                String placeSnsUrl = info.place.snsUrl;
                Integer placeNaverId = info.place.naverId;
                String placeGoogleId = info.place.googleId;

                // id is left out so SQLite assigns it. The values array must list the columns in
                // the same order as the column list, with place_eid included this time.
                db.execSQL("INSERT INTO pinned_places (memo, link_url, created_at, mode, rating, rating_old, rated_at, updated_at, place_eid, place_gid, place_country_nid, place_space_id, place_name, place_alt_name, place_branch, place_status, place_category, place_icon, place_type, place_subtype, place_type_keywords, place_menu_keywords, place_cost_range, place_operation_type, place_attractive, place_newly_opened, place_parking_type, place_booking_type, place_has_room, place_booking_methods, place_remarks, place_default_photo, place_default_photos, place_popularity, place_rating_score, place_ratings_count, place_posts_count, place_country_calling_code, place_phone_number, place_state_name, place_short_address_text, place_custom_address_text, place_address_with_space_text, place_address_text, place_alt_address_text, place_location_latitude, place_location_longitude, place_timezone_offset, place_business_hours, place_sns_url, place_naver_id, place_google_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
                        memo,
                        linkUrl,
                        createdAt,
                        mode,
                        rating,
                        ratingOld,
                        ratedAt,
                        updatedAt,

                        placeEid,

                        placeGid,
                        placeCountryNid,
                        placeSpaceId,
                        placeName,
                        placeAltName,
                        placeBranch,
                        placeStatus,
                        placeCategory,
                        placeIcon,
                        placeType,
                        placeSubtype,
                        placeTypeKeywords,
                        placeMenuKeywords,
                        placeCostRange,
                        placeOperationType,
                        placeAttractive,
                        placeNewlyOpened,
                        placeParkingType,
                        placeBookingType,
                        placeHasRoom,
                        placeBookingMethods,
                        placeRemarks,
                        placeDefaultPhoto,
                        placeDefaultPhotos,
                        placePopularity,
                        placeRatingScore,
                        placeRatingsCount,
                        placePostsCount,
                        placeCountryCallingCode,
                        placePhoneNumber,
                        placeStateName,
                        placeShortAddressText,
                        placeCustomAddressText,
                        placeAddressWithSpaceText,
                        placeAddressText,
                        placeAltAddressText,
                        placeLocationLatitude,
                        placeLocationLongitude,
                        placeTimezoneOffset,
                        placeBusinessHours,
                        placeSnsUrl,
                        placeNaverId,
                        placeGoogleId
                });
            } catch (Exception e) {
                Log.d("KKK", e.toString());
            }
        }
    }
}
