/*
 * Groups the search-result places that share a space or a location under one Naver marker, whose
 * icon and caption follow the group's selection state. loadIcons fills the shared pin cache and
 * context first. The constructor builds the marker from one place, add merges in further places by
 * number, and refresh redraws after each state change. Clicks move selection between markers
 * through fields on PlaceMapView, which also emits the tap to JavaScript, and toMap describes the
 * group for JavaScript.
 */
package com.elsaren.elsaren.map_view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.overlay.Align;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.Overlay;
import com.naver.maps.map.overlay.OverlayImage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One marker for the search results in one space or at one location, drawn with their numbered
 * search pins. Places are kept in number order, and a place appears only once.
 */
public class NumberedPlaceMarker implements Overlay.OnClickListener {
    /**
     * Static so createSideBySideIcon can turn OverlayImages into bitmaps; set by loadIcons and
     * shared by every marker.
     */
    private static ThemedReactContext reactContext;
    /**
     * Keyed by drawable name, such as pin_search_07 or pin_search_07_active.
     */
    static HashMap pinImages = new HashMap<String, OverlayImage>();
    /**
     * Vertical anchor fractions given to setAnchor: the first when unselected or when nothing is
     * chosen, the second when a selected marker has a chosen place.
     */
    static float defaultAnchorY = 0.90625f;
    static float selectedAnchorY = 0.94574654f;

    /**
     * Sorted by number and free of duplicate entity ids, as long as only the constructor and add
     * fill it.
     */
    ArrayList places;
    private boolean selected;
    /**
     * Index into places of the chosen place, or -1 for none; refresh uses it only while the marker
     * is selected.
     */
    private int selectedIndex;
    Marker marker;
    PlaceMapView placeMap;
    /**
     * "space" when the first place has a positive spaceId, otherwise "location". This value,
     * spaceId and position all come from the first place and never change.
     */
    String type;
    Integer spaceId;
    LatLng position;

    /**
     * Loads pin_search_01 to pin_search_99 with their _active variants, and pin_search_99plus for
     * any number past 99. It must run before any NumberedPlaceMarker is built.
     */
    public static void loadIcons(ThemedReactContext context) {
        NumberedPlaceMarker.reactContext = context;
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        for (int i = 1; i <= 99; i++) {
            // %02d pads to two digits, so i = 7 gives pin_search_07.
            String name = String.format("pin_search_%02d", i);
            // getIdentifier looks drawables up by name at run time, so each name must match these
            // strings exactly.
            pinImages.put(name, OverlayImage.fromResource(resources.getIdentifier(name, "drawable", packageName)));
            pinImages.put(name + "_active", OverlayImage.fromResource(resources.getIdentifier(name + "_active", "drawable", packageName)));
        }
        pinImages.put("pin_search_99plus", OverlayImage.fromResource(resources.getIdentifier("pin_search_99plus", "drawable", packageName)));
    }

    static OverlayImage pinIcon(NumberedPlace place, boolean active) {
        // Every number past 99 shares one icon, which has no active variant, so it looks the same
        // selected or not.
        if (place.number > 99) {
            return (OverlayImage) pinImages.get("pin_search_99plus");
        }
        // Number 5 with active true looks up pin_search_05_active.
        return (OverlayImage) pinImages.get(String.format(active ? "pin_search_%02d_active" : "pin_search_%02d", place.number));
    }

    public NumberedPlaceMarker(PlaceMapView placeMap, NumberedPlace place) {
        this.placeMap = placeMap;
        // A spaceId of 0 or below counts as a location.
        this.type = place.place.spaceId > 0 ? "space" : "location";
        this.spaceId = place.place.spaceId;
        this.position = place.place.location;

        this.marker = new Marker();
        this.marker.setZIndex(0);
        this.marker.setCaptionTextSize(13);
        this.marker.setCaptionOffset(0);
        this.marker.setCaptionAligns(Align.Bottom, Align.Left, Align.Right);
        this.marker.setAnchor(new PointF(0.5f, defaultAnchorY));
        this.marker.setForceShowIcon(true);
        this.marker.setForceShowCaption(false);
        // This marker hides the map symbols and captions it overlaps, while overlapping markers
        // all stay drawn.
        this.marker.setHideCollidedSymbols(true);
        this.marker.setHideCollidedCaptions(true);
        this.marker.setHideCollidedMarkers(false);
        this.marker.setPosition(this.position);

        this.places = new ArrayList<NumberedPlace>();
        this.places.add(place);
        this.selected = false;
        this.selectedIndex = -1;
        // refresh sets the single-place icon and caption before the marker can be shown.
        this.refresh();
        // The tag links the Marker back to this object for code that holds only the overlay.
        this.marker.setTag(this);
        this.marker.setOnClickListener(this);
    }

    /**
     * Returns false for a place whose eid the marker already holds.
     */
    boolean add(NumberedPlace place) {
        for (int i = 0; i < this.places.size(); i++) {
            // Duplicates are found by equals on entityId, so two NumberedPlace objects for the
            // same entity count as one.
            if (((NumberedPlace) this.places.get(i)).place.entityId.equals(place.place.entityId)) {
                return false;
            }
        }
        int idx = 0;
        // Inserts after every place with an equal or lower number, so ties keep the order they
        // arrived in. With numbers 2, 5, 5, a new 5 goes at index 3 and a new 3 at index 1.
        while (idx < this.places.size() && ((NumberedPlace) this.places.get(idx)).number <= place.number) {
            idx++;
        }
        this.places.add(idx, place);
        // add does not redraw; refresh is needed before the new place appears in the icon.
        return true;
    }

    @Override
    public boolean onClick(Overlay overlay) {
        // Same rules as PlaceMarker: a second click on a selected group clears its chosen place.
        if (this.selected) {
            // A selected single-place marker ignores further clicks; a selected group is reset to
            // no chosen place, and JavaScript is told again.
            if (this.places.size() > 1) {
                this.setSelectedIndex(-1);
                this.placeMap.selectedNumberedPlace = null;
                this.placeMap.emitSearchPinTapped();
            }
        } else {
            // Only one numbered marker is selected at a time. Unselecting the old one also writes
            // selectedNumberedPlace, and setSelected(true) below then overwrites it for this
            // marker, so this order matters.
            if (this.placeMap.selectedNumberedMarker != null) {
                this.placeMap.selectedNumberedMarker.setSelected(false);
                this.placeMap.selectedNumberedMarker = null;
            }
            this.setSelected(true);
            this.placeMap.selectedNumberedMarker = this;
            this.placeMap.emitSearchPinTapped();
        }
        return true;
    }

    /**
     * A single place becomes index 0 and is published as placeMap.selectedNumberedPlace; several
     * places give -1 and null.
     */
    void setSelected(boolean selected) {
        this.selected = selected;
        // Runs for true and false alike, so unselecting a single-place marker still writes its
        // place to selectedNumberedPlace.
        if (this.places.size() == 1) {
            this.selectedIndex = 0;
            this.placeMap.selectedNumberedPlace = (NumberedPlace) this.places.get(0);
        } else {
            this.selectedIndex = -1;
            this.placeMap.selectedNumberedPlace = null;
        }
        this.refresh();
    }

    /**
     * No bounds check is made: the index must be -1 or valid for places, because refresh reads
     * places at it while selected.
     */
    void setSelectedIndex(int index) {
        this.selectedIndex = index;
        this.refresh();
    }

    void show() {
        // Attaching the marker to placeMap.naverMap draws it; hide detaches it by setting null.
        this.marker.setMap(this.placeMap.naverMap);
    }

    void hide() {
        this.marker.setMap(null);
    }

    void refresh() {
        // A selected marker is drawn above all unselected ones, which stay at 0.
        this.marker.setZIndex(this.selected ? 10000 : 0);
        this.marker.setForceShowCaption(this.selected);
        // A selected single place (index 0) uses selectedAnchorY, while a selected group with
        // nothing chosen keeps defaultAnchorY.
        this.marker.setAnchor(new PointF(0.5f, this.selected && this.selectedIndex >= 0 ? selectedAnchorY : defaultAnchorY));
        if (this.places.size() == 1) {
            NumberedPlace place = (NumberedPlace) this.places.get(0);
            this.marker.setCaptionText(place.place.placeName);
            this.marker.setIcon(pinIcon(place, this.selected));
        } else {
            // A group shows a caption only for its chosen place; otherwise the caption is empty.
            this.marker.setCaptionText(this.selected && this.selectedIndex >= 0 ? ((NumberedPlace) this.places.get(this.selectedIndex)).place.placeName : "");
            // Every refresh of a group builds a new composite bitmap.
            this.marker.setIcon(createSideBySideIcon());
        }
    }

    /**
     * The places' pins side by side in number order, bottom-aligned; the chosen one is active.
     */
    OverlayImage createSideBySideIcon() {
        // Width is the sum of the pin widths and height is the tallest pin. Pins of 40x50 and
        // 44x56 give an 84x56 bitmap, with the first pin drawn from top 6.
        Bitmap[] icons = new Bitmap[this.places.size()];
        int width = 0;
        int height = 0;
        for (int i = 0; i < icons.length; i++) {
            // getBitmap relies on the context stored by loadIcons.
            icons[i] = pinIcon((NumberedPlace) this.places.get(i), this.selected && i == this.selectedIndex).getBitmap(reactContext);
            width += icons[i].getWidth();
            height = Math.max(height, icons[i].getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Rect rect = new Rect();
        int left = 0;
        for (Bitmap icon : icons) {
            // Each pin's bottom edge rests on the bitmap's bottom, so shorter pins are shifted
            // down by the difference in height.
            rect.set(left, height - icon.getHeight(), left + icon.getWidth(), height);
            c.drawBitmap(icon, null, rect, null);
            left += icon.getWidth();
        }
        return OverlayImage.fromBitmap(bitmap);
    }

    /**
     * Produces {type, spaceId, location: {latitude, longitude}, searchPlaces: [...]}, in number
     * order.
     */
    public WritableMap toMap() {
        // Each place serializes itself, in the list's number order.
        WritableArray list = new WritableNativeArray();
        for (int i = 0; i < this.places.size(); i++) {
            list.pushMap(((NumberedPlace) this.places.get(i)).toMap());
        }
        WritableMap location = new WritableNativeMap();
        location.putDouble("latitude", this.position.latitude);
        location.putDouble("longitude", this.position.longitude);

        WritableMap map = new WritableNativeMap();
        map.putString("type", this.type);
        map.putInt("spaceId", this.spaceId);
        map.putMap("location", location);
        map.putArray("searchPlaces", list);
        return map;
    }
}
