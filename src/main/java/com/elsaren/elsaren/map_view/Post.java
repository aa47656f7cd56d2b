/*
 * Holds one post read from an org.json object and converts it into a React Native bridge map for
 * JavaScript. The constructor reads each field with unguarded getX calls and turns the photos
 * array into a list of HashMaps through parseObjectList and parseMap. It stores the creation time
 * as a Date built from seconds. toWritableMap writes the fields back under the constructor's keys,
 * except the time, which goes out as createdAt text from formatDate.
 */
package com.elsaren.elsaren.map_view;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post {
    String entityId;
    Integer number;
    String body;
    ArrayList photos;
    String type;
    String mode;
    Double rating;
    String ratingOld;
    Integer likesCount;
    Integer commentsCount;
    Date createdAt;

    public Post(JSONObject post) throws JSONException {
        entityId = post.getString("eid");
        number = post.getInt("no");
        body = post.getString("body");
        photos = parseObjectList(post.getJSONArray("photos"));
        type = post.getString("type");
        mode = post.getString("mode");
        rating = Double.valueOf(post.getDouble("rating"));
        ratingOld = post.getString("ratingOld");
        likesCount = Integer.valueOf(post.getInt("likesCount"));
        commentsCount = post.getInt("commentsCount");
        // The cast to long makes the multiplication use long arithmetic. For example,
        // 1,700,000,000 seconds times 1000 is 1,700,000,000,000 ms, far above the int limit of
        // 2,147,483,647.
        createdAt = new Date(1000 * (long) post.getInt("createdAtInSeconds"));
    }

    /**
     * Formats in GMT, so the text does not depend on the device time zone. A new SimpleDateFormat
     * is created on each call, so no formatter instance is shared.
     */
    private String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String formatted = sdf.format(date);
        return formatted;
    }

    /**
     * Calls parseMap on each element; getJSONObject throws JSONException if an element is not an
     * object.
     */
    static ArrayList parseObjectList(JSONArray jsonArr) throws JSONException {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < jsonArr.length(); i++) {
            arrayList.add(parseMap(jsonArr.getJSONObject(i)));
        }
        return arrayList;
    }

    /**
     * Same conversion as Place.parseMap: objects recurse, arrays keep only object and string
     * elements, and numbers are read with getInt, so 2.5 becomes 2. Booleans and nulls are
     * dropped.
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
     * Keys match those the constructor reads, except that createdAt holds formatted text in place
     * of createdAtInSeconds.
     */
    public WritableMap toWritableMap() {
        WritableMap mapResult = new WritableNativeMap();
        mapResult.putString("eid", entityId);
        mapResult.putInt("no", number);
        mapResult.putString("body", body);
        mapResult.putArray("photos", Arguments.makeNativeArray(photos));
        mapResult.putString("type", type);
        mapResult.putString("mode", mode);
        mapResult.putDouble("rating", rating);
        mapResult.putString("ratingOld", ratingOld);
        mapResult.putInt("likesCount", likesCount);
        mapResult.putInt("commentsCount", commentsCount);
        mapResult.putString("createdAt", formatDate(createdAt));
        return mapResult;
    }
}
