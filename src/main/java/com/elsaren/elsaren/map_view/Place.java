/*
 * Holds one map place record and moves it between three forms: React Native bridge maps, org.json
 * objects, and plain Java trees of HashMap and ArrayList. The ReadableMap constructor and the
 * JSONObject constructor read the same key names. They turn nested values into HashMap and
 * ArrayList through recursive helpers: toMap, toMapList and toStringList for bridge data, and
 * parseMap, parseObjectList and parseStringList for JSON. toWritableMap writes the fields back
 * under those keys, plus a rebuilt location map and distance, for handing to JavaScript. The
 * static toJson helpers serialize such HashMap and ArrayList trees to JSON text.
 */
package com.elsaren.elsaren.map_view;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.naver.maps.geometry.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place {
    /**
     * Category names are grouped into five families: restaurant, cafe, pub, leisure and other.
     * Each list comes from Arrays.asList, so it is fixed-size, and add or remove calls on it throw
     * UnsupportedOperationException.
     */
    static List<String> restaurantCategories = Arrays.asList(
            "eastern_restaurant", "western_restaurant", "grill", "seafood", "sushi", "chinese",
            "chicken", "pizza", "fastfood", "light_meal", "snack", "food_truck"
    );

    static List<String> cafeCategories = Arrays.asList("cafe", "bakery", "dessert");
    static List<String> pubCategories = Arrays.asList("pub", "eastern_pub", "bar");

    static List<String> leisureCategories = Arrays.asList(
            "event", "shop", "food_shop", "media_shop", "gallery", "cultural_space", "entertainment",
            "hobby", "kids", "attraction", "leisure", "lodging"
    );

    static List<String> otherCategories = Arrays.asList(
            "stadium", "transportation", "shopping", "mart", "spa", "sports", "pet", "hospital",
            "public_service", "other"
    );

    String entityId;
    String groupId;
    String countryId;
    Integer spaceId;
    String placeName;
    String altName;
    String branch;
    String status;
    String category;
    String icon;
    String type;
    String subtype;
    /**
     * The collection fields are raw ArrayList and HashMap values. Their elements are Strings,
     * Integers, nested HashMaps or ArrayLists, as produced by the parse and to helpers.
     */
    ArrayList typeKeywords;
    ArrayList menuKeywords;
    HashMap costRange;
    String operationType;
    Boolean attractive;
    Boolean newlyOpened;
    String parkingType;
    String bookingType;
    Boolean hasRoom;
    ArrayList bookingMethods;
    HashMap remarks;
    String countryCallingCode;
    String phoneNumber;
    String stateName;
    String shortAddressText;
    String customAddressText;
    String addressWithSpaceText;
    String addressText;
    String altAddressText;
    /**
     * Built from the latitude and longitude of the nested location map, and written back as a
     * separate map in toWritableMap.
     */
    LatLng location;

    HashMap defaultPhoto;
    ArrayList defaultPhotos;
    Double popularity;
    Double ratingScore;
    Integer ratingsCount;
    Integer postsCount;
    Integer timezoneOffset;

    HashMap businessHours;
    String snsUrl;
    Integer naverId;
    String googleId;

    /**
     * No constructor sets this field, so it stays 0 until a caller assigns it; toWritableMap emits
     * it as distance.
     */
    public int distance;

    /**
     * Reads a place map passed over the React Native bridge. Only attractive, newlyOpened,
     * hasRoom, stateName and shortAddressText are checked with hasKey, and they default to false
     * or an empty string when absent. costRange and defaultPhoto become null when isNull reports
     * them null. Every other key is read without a presence check.
     */
    public Place (ReadableMap place) {
        entityId = place.getString("eid");
        groupId = place.getString("gid");
        countryId = place.getString("countryNid");
        spaceId = place.getInt("spaceId");
        placeName = place.getString("name");
        altName = place.getString("altName");
        branch = place.getString("branch");
        status = place.getString("status");
        category = place.getString("category");
        icon = place.getString("icon");
        type = place.getString("type");
        subtype = place.getString("subtype");
        typeKeywords = toStringList(place.getArray("typeKeywords"));
        menuKeywords = toStringList(place.getArray("menuKeywords"));
        costRange = place.isNull("costRange") ? null : toMap(place.getMap("costRange"));
        operationType = place.getString("operationType");
        attractive = place.hasKey("attractive") ? place.getBoolean("attractive") : false;
        newlyOpened = place.hasKey("newlyOpened") ? place.getBoolean("newlyOpened") : false;
        parkingType = place.getString("parkingType");
        bookingType = place.getString("bookingType");
        hasRoom = place.hasKey("hasRoom") ? place.getBoolean("hasRoom") : false;
        // bookingMethods and defaultPhotos are read with getMap at each index, and typeKeywords
        // and menuKeywords with getString, so each array must hold elements of that one kind.
        bookingMethods = toMapList(place.getArray("bookingMethods"));
        remarks = toMap(place.getMap("remarks"));
        countryCallingCode = place.getString("countryCallingCode");
        phoneNumber = place.getString("phoneNumber");
        stateName = place.hasKey("stateName") ? place.getString("stateName") : "";
        shortAddressText = place.hasKey("shortAddressText") ? place.getString("shortAddressText") : "";
        customAddressText = place.getString("customAddressText");
        addressWithSpaceText = place.getString("addressWithSpaceText");
        addressText = place.getString("addressText");
        altAddressText = place.getString("altAddressText");
        location = new LatLng(place.getMap("location").getDouble("latitude"), place.getMap("location").getDouble("longitude"));
        defaultPhoto = !place.isNull("defaultPhoto") ? toMap(place.getMap("defaultPhoto")) : null;
        defaultPhotos = toMapList(place.getArray("defaultPhotos"));
        popularity = place.getDouble("popularity");
        ratingScore = place.getDouble("ratingScore");
        ratingsCount = place.getInt("ratingsCount");
        postsCount = place.getInt("postsCount");
        timezoneOffset = place.getInt("timezoneOffset");
        businessHours = toMap(place.getMap("businessHours"));
        snsUrl = place.getString("snsUrl");
        naverId = place.getInt("naverId");
        googleId = place.getString("googleId");
    }

    /**
     * Reads the same keys from an org.json object, but guards many more of them with isNull, which
     * is true both for an absent key and for a JSON null. Defaults differ from the ReadableMap
     * constructor: parkingType and bookingType become "unknown", postsCount becomes 0 and snsUrl
     * becomes "". menuKeywords, bookingMethods and remarks become null rather than empty.
     * Unguarded keys go through getX calls, which throw JSONException when the key is missing.
     */
    public Place (JSONObject place) throws JSONException {
        entityId = place.getString("eid");
        groupId = place.getString("gid");
        countryId = place.getString("countryNid");
        spaceId = place.getInt("spaceId");
        placeName = place.getString("name");
        altName = place.isNull("altName") ? null : place.getString("altName");
        branch = place.isNull("branch") ? null : place.getString("branch");
        status = place.getString("status");
        category = place.getString("category");
        icon = place.getString("icon");
        type = place.getString("type");
        subtype = place.getString("subtype");
        typeKeywords = parseStringList(place.getJSONArray("typeKeywords"));
        menuKeywords = place.isNull("menuKeywords") ? null : parseStringList(place.getJSONArray("menuKeywords"));
        costRange = place.isNull("costRange") ? null : parseMap(place.getJSONObject("costRange"));
        operationType = place.getString("operationType");
        attractive = place.isNull("attractive") ? false : place.getBoolean("attractive");
        newlyOpened = place.isNull("newlyOpened") ? false : place.getBoolean("newlyOpened");
        parkingType = place.isNull("parkingType") ? "unknown" : place.getString("parkingType");
        bookingType = place.isNull("bookingType") ? "unknown" : place.getString("bookingType");
        hasRoom = place.isNull("hasRoom") ? false : place.getBoolean("hasRoom");
        bookingMethods = place.isNull("bookingMethods") ? null : parseObjectList(place.getJSONArray("bookingMethods"));
        remarks = place.isNull("remarks") ? null : parseMap(place.getJSONObject("remarks"));
        countryCallingCode = place.getString("countryCallingCode");
        phoneNumber = place.getString("phoneNumber");
        stateName = place.isNull("stateName") ? "" : place.getString("stateName");
        shortAddressText = place.isNull("shortAddressText") ? "" : place.getString("shortAddressText");
        customAddressText = place.isNull("customAddressText") ? null : place.getString("customAddressText");
        addressWithSpaceText = place.isNull("addressWithSpaceText") ? null : place.getString("addressWithSpaceText");
        addressText = place.isNull("addressText") ? null : place.getString("addressText");
        altAddressText = place.isNull("altAddressText") ? null : place.getString("altAddressText");
        location = new LatLng(place.getJSONObject("location").getDouble("latitude"), place.getJSONObject("location").getDouble("longitude"));
        // get throws JSONException when defaultPhoto is missing, so the key has to be present. Any
        // value that is not an object, such as JSON null or a string, yields null.
        defaultPhoto = !(place.get("defaultPhoto") instanceof JSONObject) ? null : parseMap(place.getJSONObject("defaultPhoto"));
        defaultPhotos = parseObjectList(place.getJSONArray("defaultPhotos"));
        popularity = place.getDouble("popularity");
        ratingScore = place.getDouble("ratingScore");
        ratingsCount = place.getInt("ratingsCount");
        postsCount = place.isNull("postsCount") ? 0 : place.getInt("postsCount");
        timezoneOffset = place.getInt("timezoneOffset");
        // businessHours is read without a null guard, so it must be a JSON object.
        businessHours = parseMap(place.getJSONObject("businessHours"));
        snsUrl = place.isNull("snsUrl") ? "" : place.getString("snsUrl");
        naverId = place.getInt("naverId");
        googleId = place.isNull("googleId") ? null : place.getString("googleId");
    }

    /**
     * Stores each argument as given, without copying collections or filling in defaults. The Place
     * shares the passed lists and maps with the caller.
     */
    public Place (String entityId, String groupId, String countryId, Integer spaceId, String placeName, String altName, String branch, String status, String category, String icon, String type, String subtype, ArrayList typeKeywords, ArrayList menuKeywords, HashMap costRange, String operationType, Boolean attractive, Boolean newlyOpened, String parkingType, String bookingType, Boolean hasRoom, ArrayList bookingMethods, HashMap remarks, String countryCallingCode, String phoneNumber, String stateName, String shortAddressText, String customAddressText, String addressWithSpaceText, String addressText, String altAddressText, LatLng location, HashMap defaultPhoto, ArrayList defaultPhotos, Double popularity, Double ratingScore, Integer ratingsCount, Integer postsCount, Integer timezoneOffset, HashMap businessHours, String snsUrl, Integer naverId, String googleId) {
        this.entityId = entityId;
        this.groupId = groupId;
        this.countryId = countryId;
        this.spaceId = spaceId;
        this.placeName = placeName;
        this.altName = altName;
        this.branch = branch;
        this.status = status;
        this.category = category;
        this.icon = icon;
        this.type = type;
        this.subtype = subtype;
        this.typeKeywords = typeKeywords;
        this.menuKeywords = menuKeywords;
        this.costRange = costRange;
        this.operationType = operationType;
        this.attractive = attractive;
        this.newlyOpened = newlyOpened;
        this.parkingType = parkingType;
        this.bookingType = bookingType;
        this.hasRoom = hasRoom;
        this.bookingMethods = bookingMethods;
        this.remarks = remarks;
        this.countryCallingCode = countryCallingCode;
        this.phoneNumber = phoneNumber;
        this.stateName = stateName;
        this.shortAddressText = shortAddressText;
        this.customAddressText = customAddressText;
        this.addressWithSpaceText = addressWithSpaceText;
        this.addressText = addressText;
        this.altAddressText = altAddressText;
        this.location = location;
        this.defaultPhoto = defaultPhoto;
        this.defaultPhotos = defaultPhotos;
        this.popularity = popularity;
        this.ratingScore = ratingScore;
        this.ratingsCount = ratingsCount;
        this.postsCount = postsCount;
        this.timezoneOffset = timezoneOffset;
        this.businessHours = businessHours;
        this.snsUrl = snsUrl;
        this.naverId = naverId;
        this.googleId = googleId;
    }

    /**
     * Writes a list as JSON text. Only HashMap, String, Integer and Double elements produce
     * output; strings are quoted and escaped as JSON. Example: ["a", 3] gives ["a",3].
     */
    static String toJsonArrayString(ArrayList arr) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < arr.size(); i++) {
            if (arr.get(i) instanceof HashMap)
                sb.append(toJsonObjectString((HashMap) arr.get(i)));
            else if (arr.get(i) instanceof String)
                sb.append(JSONObject.quote((String) arr.get(i)));
            else if (arr.get(i) instanceof Integer)
                sb.append(arr.get(i));
            else if (arr.get(i) instanceof Double)
                sb.append(arr.get(i));
            // A comma follows every element except the last, so an empty list gives [] and a
            // one-element list has no comma.
            if (i < arr.size() - 1)
                sb.append(",");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Writes a HashMap as a JSON object and recurses into nested HashMap and ArrayList values.
     * Entries come out in the map's key-set iteration order, which HashMap does not define. Keys
     * are written between quotes as they are, and values follow the same type rules as
     * toJsonArrayString, with ArrayList added. Example: a map holding min to 10 gives {"min":10}.
     */
    static String toJsonObjectString(HashMap obj) {
        Set<String> s = obj.keySet();
        String[] keys = s.toArray(new String[s.size()]);
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Object value = obj.get(key);
            sb.append("\"");
            sb.append(key);
            sb.append("\"");
            sb.append(":");
            if (value instanceof HashMap)
                sb.append(toJsonObjectString((HashMap) value));
            else if (value instanceof ArrayList)
                sb.append(toJsonArrayString((ArrayList) value));
            else if (value instanceof String)
                sb.append(JSONObject.quote((String) value));
            else if (value instanceof Integer)
                sb.append(value);
            else if (value instanceof Double)
                sb.append(value);
            if (i < keys.length - 1)
                sb.append(",");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Turns an array of JSON objects into a list of HashMaps by calling parseMap on each element.
     * getJSONObject throws JSONException if any element is not an object.
     */
    static ArrayList parseObjectList(JSONArray jsonArr) throws JSONException {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < jsonArr.length(); i++) {
            arrayList.add(parseMap(jsonArr.getJSONObject(i)));
        }
        return arrayList;
    }

    /**
     * Copies each element with getString, keeping the array order.
     */
    static ArrayList parseStringList(JSONArray jsonArr) throws JSONException {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < jsonArr.length(); i++) {
            arrayList.add(jsonArr.getString(i));
        }
        return arrayList;
    }

    /**
     * Recursively copies a JSON object into a HashMap. Objects become HashMaps, arrays become
     * ArrayLists, strings stay strings and numbers are read with getInt. Booleans and JSON nulls
     * match no branch and are left out. Example: {"min":1.5,"open":true,"tags":["a",2]} gives
     * min=1 and tags=[a]. open is dropped, and 2 is dropped because array elements are kept only
     * when they are objects or strings.
     */
    static HashMap parseMap(JSONObject jsonObject) throws JSONException {
        HashMap hashMap = new HashMap();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (jsonObject.get(key) instanceof JSONObject)
                hashMap.put(key, parseMap(jsonObject.getJSONObject(key)));
            else if (jsonObject.get(key) instanceof JSONArray) {
                ArrayList arrayList = new ArrayList();
                JSONArray jsonArr = jsonObject.getJSONArray(key);
                for (int i = 0; i < jsonArr.length(); i++) {
                    if (jsonArr.get(i) instanceof JSONObject)
                        arrayList.add(parseMap(jsonArr.getJSONObject(i)));
                    else if (jsonArr.get(i) instanceof String)
                        arrayList.add(jsonArr.getString(i));
                }
                hashMap.put(key, arrayList);
            } else if (jsonObject.get(key) instanceof String)
                hashMap.put(key, jsonObject.getString(key));
            else if (jsonObject.get(key) instanceof Number)
                hashMap.put(key, jsonObject.getInt(key));
        }
        return hashMap;
    }

    /**
     * Calls toMap on each element. getMap is used at every index, so the array must contain only
     * maps.
     */
    ArrayList toMapList(ReadableArray arr) {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < arr.size(); i++) {
            arrayList.add(toMap(arr.getMap(i)));
        }
        return arrayList;
    }

    /**
     * Copies each element with getString, keeping the array order.
     */
    ArrayList toStringList(ReadableArray arr) {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < arr.size(); i++) {
            arrayList.add(arr.getString(i));
        }
        return arrayList;
    }

    /**
     * Bridge-map counterpart of parseMap: strings and numbers are copied, and nested maps recurse.
     * Arrays keep only their string and map elements. Boolean and Null entries match no case in
     * the switch and are skipped.
     */
    HashMap toMap(ReadableMap readableMap) {
        HashMap hashMap = new HashMap();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType readableType = readableMap.getType(key);
            switch (readableType) {
                case String:
                    hashMap.put(key, readableMap.getString(key));
                    break;
                case Map:
                    hashMap.put(key, toMap(readableMap.getMap(key)));
                    break;
                case Array:
                    ArrayList arrayList = new ArrayList();
                    // Numbers, booleans and nested arrays inside an array match no kept case and
                    // are not added, so indexes in the result can shift against the source.
                    for (int i = 0; i < readableMap.getArray(key).size(); i++) {
                        switch (readableMap.getArray(key).getType(i)) {
                            case String:
                                arrayList.add(readableMap.getArray(key).getString(i));
                                break;
                            case Map:
                                arrayList.add(toMap(readableMap.getArray(key).getMap(i)));
                                break;
                            case Array:
                                break;
                        }
                    }
                    hashMap.put(key, arrayList);
                    break;
                case Number:
                    // Numbers are read with getInt, so a fractional rating-like value keeps only
                    // its integer part.
                    hashMap.put(key, readableMap.getInt(key));
                    break;
            }
        }
        return hashMap;
    }

    /**
     * Builds a fresh bridge map for JavaScript, using the same key names the constructors read.
     * Collections are converted through Arguments.makeNativeMap and makeNativeArray. The Boolean,
     * Integer and Double fields are unboxed by putBoolean, putInt and putDouble.
     */
    public WritableMap toWritableMap() {
        WritableMap mapResult = new WritableNativeMap();
        mapResult.putString("eid", entityId);
        mapResult.putString("gid", groupId);
        mapResult.putString("countryNid", countryId);
        mapResult.putInt("spaceId", spaceId);
        mapResult.putString("name", placeName);
        mapResult.putString("altName", altName);
        mapResult.putString("branch", branch);
        mapResult.putString("status", status);
        mapResult.putString("category", category);
        mapResult.putString("icon", icon);
        mapResult.putString("type", type);
        mapResult.putString("subtype", subtype);
        mapResult.putArray("typeKeywords", Arguments.makeNativeArray(typeKeywords));
        mapResult.putArray("menuKeywords", Arguments.makeNativeArray(menuKeywords));
        mapResult.putMap("costRange", Arguments.makeNativeMap(costRange));
        mapResult.putString("operationType", operationType);
        mapResult.putBoolean("attractive", attractive);
        mapResult.putBoolean("newlyOpened", newlyOpened);
        mapResult.putString("parkingType", parkingType);
        mapResult.putString("bookingType", bookingType);
        mapResult.putBoolean("hasRoom", hasRoom);
        mapResult.putArray("bookingMethods", Arguments.makeNativeArray(bookingMethods));
        mapResult.putMap("remarks", Arguments.makeNativeMap(remarks));
        mapResult.putString("countryCallingCode", countryCallingCode);
        mapResult.putString("phoneNumber", phoneNumber);
        mapResult.putString("stateName", stateName);
        mapResult.putString("shortAddressText", shortAddressText);
        mapResult.putString("customAddressText", customAddressText);
        mapResult.putString("addressWithSpaceText", addressWithSpaceText);
        mapResult.putString("addressText", addressText);
        mapResult.putString("altAddressText", altAddressText);
        // defaultPhoto is the only field given an explicit null entry; the other nullable
        // collections are passed to makeNativeMap or makeNativeArray as they are.
        if (defaultPhoto != null)
            mapResult.putMap("defaultPhoto", Arguments.makeNativeMap(defaultPhoto));
        else
            mapResult.putNull("defaultPhoto");
        mapResult.putArray("defaultPhotos", Arguments.makeNativeArray(defaultPhotos));
        mapResult.putDouble("popularity", popularity);
        mapResult.putDouble("ratingScore", ratingScore);
        mapResult.putInt("ratingsCount", ratingsCount);
        mapResult.putInt("postsCount", postsCount);
        mapResult.putInt("timezoneOffset", timezoneOffset);
        mapResult.putMap("businessHours", Arguments.makeNativeMap(businessHours));
        mapResult.putString("snsUrl", snsUrl);
        mapResult.putInt("naverId", naverId);
        mapResult.putString("googleId", googleId);

        // location goes out as a nested map with latitude and longitude, the shape both
        // constructors read. distance is added last.
        WritableMap locationMap = new WritableNativeMap();
        locationMap.putDouble("latitude", location.latitude);
        locationMap.putDouble("longitude", location.longitude);
        mapResult.putMap("location", locationMap);
        mapResult.putInt("distance", distance);
        return mapResult;
    }
}
