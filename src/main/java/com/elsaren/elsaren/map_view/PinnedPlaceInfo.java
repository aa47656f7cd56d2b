/*
 * Holds one pinned place together with the user's memo, link, rating data and timestamps, built
 * from a JSON object, a React Native map or explicit values. Timestamps arrive as whole seconds
 * and are kept as Date objects. toWritableMap sends the record back to JavaScript with its dates
 * as GMT text. Equality and hashing use only the nested place's entityId, so two records for the
 * same place count as one in sets and maps.
 */
package com.elsaren.elsaren.map_view;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PinnedPlaceInfo {
    Place place;
    String memo;
    String linkUrl;
    Date createdAt;
    String mode;
    Double rating;
    String ratingOld;
    Date ratedAt;
    Date updatedAt;

    public PinnedPlaceInfo(JSONObject data) throws JSONException {
        memo = data.getString("memo");
        linkUrl = data.getString("linkUrl");
        // Seconds become the milliseconds Date expects, e.g. 1700000000 becomes 1700000000000.
        createdAt = new Date(data.getLong("createdAtInSeconds") * 1000);
        mode = data.getString("mode");
        rating = data.getDouble("rating");
        ratingOld = data.getString("ratingOld");
        ratedAt = new Date(data.getLong("ratedAtInSeconds") * 1000);
        // An absent key gives Date(0), the epoch, instead of the JSONException the other getLong
        // calls would throw.
        updatedAt = new Date(data.has("updatedAtInSeconds") ? data.getLong("updatedAtInSeconds") * 1000 : 0);
        place = new Place(data.getJSONObject("place"));
    }

    public PinnedPlaceInfo(WritableMap data) {
        memo = data.getString("memo");
        linkUrl = data.getString("linkUrl");
        // Multiplying by 1000L widens to long first; 1700000000 * 1000 in int arithmetic would
        // overflow.
        createdAt = new Date(data.getInt("createdAtInSeconds") * 1000L);
        mode = data.getString("mode");
        rating = data.getDouble("rating");
        ratingOld =data.getString("ratingOld");
        ratedAt = new Date(data.getInt("ratedAtInSeconds") * 1000L);
        updatedAt = new Date(data.hasKey("updatedAtInSeconds") ? data.getInt("updatedAtInSeconds") * 1000L: 0);
        place = new Place(data.getMap("place"));
    }

    public PinnedPlaceInfo(
        String memo,
        String linkUrl,
        Date createdAt,
        String mode,
        Double rating,
        String ratingOld,
        Date ratedAt,
        Date updatedAt,
        Place place
    ) {
        this.memo = memo;
        this.linkUrl = linkUrl;
        this.createdAt = createdAt;
        this.mode = mode;
        this.rating = rating;
        this.ratingOld = ratingOld;
        this.ratedAt = ratedAt;
        this.updatedAt = updatedAt;
        this.place = place;
    }

/**
 * Builds a new formatter on each call, so no SimpleDateFormat instance is shared between calls or
 * threads.
 */
private String formatDate(Date date) {
    SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    outputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return outputFormat.format(date);

}

    public boolean isRated() {
        // Rated means a positive star value in mode "star", or a non-empty ratingOld in mode
        // "old". Any other mode counts as unrated, and so does mode "star" with rating 0.
        return (mode.equals("star") && rating > 0) ||  (mode.equals("old") && !ratingOld.equals(""));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PinnedPlaceInfo)) return false;
        PinnedPlaceInfo other = (PinnedPlaceInfo) obj;
        return this.place.entityId.equals(other.place.entityId);
    }

    @Override
    public int hashCode() {
        return this.place.entityId.hashCode();
    }

    public WritableMap toWritableMap() {
        WritableMap map = new WritableNativeMap();
        map.putMap("place", place.toWritableMap());
        map.putString("memo", memo);
        map.putString("linkUrl", linkUrl);
        map.putString("createdAt", formatDate(createdAt));
        map.putString("mode", mode);
        map.putDouble("rating", rating);
        map.putString("ratingOld", ratingOld);
        map.putString("ratedAt", formatDate(ratedAt));
        return map;
    }
}
