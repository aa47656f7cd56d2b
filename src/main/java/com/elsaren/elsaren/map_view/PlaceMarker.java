/*
 * Draws and manages one Naver map marker that stands for one or more pinned places sharing a
 * position, and exposes it to React Native. initPinResources must run first: it fills the static
 * image cache, the type-to-category map, the display density and the two pin sizes that every
 * instance reads when it builds an icon. Each instance keeps its places newest first, and
 * updateMarker turns that list plus the selected and collapsed flags into an icon, caption, anchor
 * and z-index. Clicks change selection together with the PlaceMapView's selectedPinMarker and
 * selectedPinnedPlace fields, then call emitUserPinSelected, and toWritableMap serialises the
 * marker for the bridge.
 */
package com.elsaren.elsaren.map_view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.util.Size;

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
import java.util.Date;
import java.util.HashMap;

import geo.PlaceOverlayItem;

/**
 * Implementing PlaceOverlayItem supplies getPosition, and the marker registers this object as its
 * own click listener in the constructor.
 */
public class PlaceMarker implements PlaceOverlayItem, Overlay.OnClickListener {
    /**
     * Screen density from display metrics; it scales the 8-unit offsets between stacked pins into
     * pixels.
     */
    private static float density;
    public LatLng position;
    private static ThemedReactContext reactContext;
    /**
     * Maps each fine-grained place type to one of five categories (restaurant, cafe, pub, culture,
     * convenience); the stacked, "more" and collapsed pins are looked up by category rather than
     * by type.
     */
    static HashMap categoryByType = new HashMap<String, String>();
    /**
     * Cache of OverlayImage objects keyed by drawable name, so every lookup formats the same
     * string that was used as the resource name.
     */
    static HashMap pinImages = new HashMap<String, OverlayImage>();
    /**
     * Pixel size of a normal pin and of an active pin, measured once and used for every slot in
     * the composite icons.
     */
    static Size pinSize;
    static Size activePinSize;
    /**
     * Vertical anchor fractions: the default is used with normal pins, and the selected one only
     * when the icon contains an active pin.
     */
    static float defaultAnchorY = 0.90625f;
    static float selectedAnchorY = 0.94574654f;

    /**
     * PinnedPlaceInfo entries ordered newest first by createdAt; element 0 supplies the caption,
     * the stacked front pin and the collapsed icon.
     */
    ArrayList places;
    private boolean selected;
    /**
     * Index into places of the chosen place, or -1 when none is chosen.
     */
    private int selectedIndex;
    private boolean collapsed;
    Marker marker;
    PlaceMapView placeMap;
    /**
     * "space" when the first place has a positive spaceId, otherwise "location"; sent as-is in
     * toWritableMap.
     */
    String type;
    Integer spaceId;

    /**
     * Must be called before any PlaceMarker is built, because the constructor's updateMarker reads
     * pinImages, pinSize and density.
     */
    public static void initPinResources(ThemedReactContext context){
        PlaceMarker.reactContext = context;
        density = reactContext.getResources().getDisplayMetrics().density;

        Resources resources = reactContext.getResources();
        final String packageName = reactContext.getPackageName();

        String[] restaurantTypes = new String[] {"eastern_restaurant", "western_restaurant", "grill", "seafood", "sushi", "chinese", "chicken", "pizza", "fastfood", "light_meal", "snack", "food_truck"};
        String[] cafeTypes = new String[] {"cafe", "bakery", "dessert"};
        String[] pubTypes = new String[] {"pub", "eastern_pub", "bar"};
        String[] cultureTypes = new String[] {"event", "shop", "food_shop", "media_shop", "gallery", "cultural_space", "entertainment", "hobby", "kids", "attraction", "leisure", "lodging"};
        String[] convenienceTypes = new String[] {"stadium", "transportation", "shopping", "mart", "spa", "sports", "pet", "hospital", "public_service", "other"};
        String[] allTypes = new String[] {"eastern_restaurant", "western_restaurant", "grill", "seafood", "sushi", "chinese", "chicken", "pizza", "fastfood", "light_meal", "snack", "food_truck", "cafe", "bakery", "dessert", "pub", "eastern_pub", "bar", "event", "shop", "food_shop", "media_shop", "gallery", "cultural_space", "entertainment", "hobby", "kids", "attraction", "leisure", "stadium", "lodging", "transportation", "shopping", "mart", "spa", "sports", "pet", "hospital", "public_service", "other"};
        String[] collapsedTypes = new String[] {"restaurant", "cafe", "pub", "culture", "convenience", "closed"};

        for (int i = 0; i < restaurantTypes.length; ++i) {
            categoryByType.put(restaurantTypes[i], "restaurant");
        }
        for (int i = 0; i < cafeTypes.length; ++i) {
            categoryByType.put(cafeTypes[i], "cafe");
        }
        for (int i = 0; i < pubTypes.length; ++i) {
            categoryByType.put(pubTypes[i], "pub");
        }
        for (int i = 0; i < cultureTypes.length; ++i) {
            categoryByType.put(cultureTypes[i], "culture");
        }
        for (int i = 0; i < convenienceTypes.length; ++i) {
            categoryByType.put(convenienceTypes[i], "convenience");
        }

        // Each of the 40 types registers twelve drawables: plain, rated and active, each in
        // anchored and no_anchor form, for both open and closed status.
        for (String type: allTypes){
            int res = resources.getIdentifier("pin_" + type, "drawable", packageName);
            pinImages.put("pin_" + type, OverlayImage.fromResource(res));
            res = resources.getIdentifier("pin_" + type + "_rated", "drawable", packageName);
            pinImages.put("pin_" + type + "_rated", OverlayImage.fromResource(res));
            res = resources.getIdentifier("pin_" + type + "_active", "drawable", packageName);
            pinImages.put("pin_" + type + "_active", OverlayImage.fromResource(res));

            res = resources.getIdentifier("pin_" + type + "_no_anchor", "drawable", packageName);
            pinImages.put("pin_" + type + "_no_anchor", OverlayImage.fromResource(res));
            res = resources.getIdentifier("pin_" + type + "_no_anchor_rated", "drawable", packageName);
            pinImages.put("pin_" + type + "_no_anchor_rated", OverlayImage.fromResource(res));
            res = resources.getIdentifier("pin_" + type + "_no_anchor_active", "drawable", packageName);
            pinImages.put("pin_" + type + "_no_anchor_active", OverlayImage.fromResource(res));

            res = resources.getIdentifier("pin_" + type + "_closed", "drawable", packageName);
            pinImages.put("pin_" + type + "_closed", OverlayImage.fromResource(res));
            res = resources.getIdentifier("pin_" + type + "_closed_rated", "drawable", packageName);
            pinImages.put("pin_" + type + "_closed_rated", OverlayImage.fromResource(res));
            res = resources.getIdentifier("pin_" + type + "_closed_active", "drawable", packageName);
            pinImages.put("pin_" + type + "_closed_active", OverlayImage.fromResource(res));

            res = resources.getIdentifier("pin_" + type + "_closed_no_anchor", "drawable", packageName);
            pinImages.put("pin_" + type + "_closed_no_anchor", OverlayImage.fromResource(res));
            res = resources.getIdentifier("pin_" + type + "_closed_no_anchor_rated", "drawable", packageName);
            pinImages.put("pin_" + type + "_closed_no_anchor_rated", OverlayImage.fromResource(res));
            res = resources.getIdentifier("pin_" + type + "_closed_no_anchor_active", "drawable", packageName);
            pinImages.put("pin_" + type + "_closed_no_anchor_active", OverlayImage.fromResource(res));
        }

        // "closed" is one of these category names, so closed places get category-free keys such as
        // pin_closed_more_no_anchor and pin_closed_collapsed.
        for (String type: collapsedTypes){
            int res = resources.getIdentifier("pin_" + type + "_empty_no_anchor", "drawable", packageName);
            pinImages.put("pin_" + type + "_empty_no_anchor", OverlayImage.fromResource(res));
            res = resources.getIdentifier("pin_" + type + "_empty_no_anchor_rated", "drawable", packageName);
            pinImages.put("pin_" + type + "_empty_no_anchor_rated", OverlayImage.fromResource(res));

            res = resources.getIdentifier("pin_" + type + "_more_no_anchor", "drawable", packageName);
            pinImages.put("pin_" + type + "_more_no_anchor", OverlayImage.fromResource(res));
            res = resources.getIdentifier("pin_" + type + "_more_no_anchor_rated", "drawable", packageName);
            pinImages.put("pin_" + type + "_more_no_anchor_rated", OverlayImage.fromResource(res));

            res = resources.getIdentifier("pin_" + type + "_collapsed", "drawable", packageName);
            pinImages.put("pin_" + type + "_collapsed", OverlayImage.fromResource(res));
        }

        // Only the bounds are decoded to measure the pin sizes
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // One options object is reused; the second decode overwrites outWidth and outHeight, which
        // is why each size is copied into a Size right after its decode.
        int res = resources.getIdentifier("pin_search_01", "drawable", packageName);
        BitmapFactory.decodeResource(resources, res, options);
        PlaceMarker.pinSize = new Size(options.outWidth, options.outHeight);

        res = resources.getIdentifier("pin_search_01_active", "drawable", packageName);
        BitmapFactory.decodeResource(resources, res, options);
        PlaceMarker.activePinSize = new Size(options.outWidth, options.outHeight);
    }

    /**
     * Always returns true, so the click is consumed here.
     */
    @Override
    public boolean onClick(Overlay overlay) {
        // Tapping a marker that is already selected only has an effect with several places: it
        // clears the chosen place back to -1 and publishes null. A selected single-place marker
        // stays as it is.
        if (this.selected){
            if (this.places.size() > 1){
                this.setSelectedIndex(-1);
                this.placeMap.selectedPinnedPlace = null;
                this.placeMap.emitUserPinSelected();
            }
        } else {
            // The previous marker is deselected before this one is selected. Its setSelected call
            // writes placeMap.selectedPinnedPlace, and this order lets the new marker's value win.
            if (this.placeMap.selectedPinMarker != null) {
                this.placeMap.selectedPinMarker.setSelected(false);
                this.placeMap.selectedPinMarker = null;
            }
            this.setSelected(true);
            this.placeMap.selectedPinMarker = this;
            if (this.places.size() == 1){
                this.setSelectedIndex(0);
                this.placeMap.selectedPinnedPlace = (PinnedPlaceInfo)this.places.get(this.selectedIndex);
            }
            // Called after selectedPinMarker and selectedPinnedPlace both point at this marker and
            // its place.
            this.placeMap.emitUserPinSelected();
        }
        return true;
    }

    @Override
    public LatLng getPosition() {
        return this.position;
    }

    /**
     * The marker takes the position of the first place; later places added with addPlace are
     * assumed to share it, since the position is never updated.
     */
    public PlaceMarker(PlaceMapView placeMap, PinnedPlaceInfo pin) {
        this.placeMap = placeMap;
        this.type = pin.place.spaceId > 0 ? "space" : "location";
        this.spaceId = pin.place.spaceId;
        this.position = pin.place.location;

        this.marker = new Marker();
        this.marker.setZIndex(0);
        this.marker.setCaptionTextSize(13);
        this.marker.setCaptionOffset(0);
        this.marker.setCaptionAligns(Align.Bottom, Align.Left, Align.Right);
        // Anchor x 0.5 centres the pin horizontally on the position.
        this.marker.setAnchor(new PointF(0.5f, defaultAnchorY));
        this.marker.setForceShowIcon(true);
        this.marker.setForceShowCaption(false);
        // Per the Naver Map SDK, map symbols and other captions that collide with this marker are
        // hidden, while colliding markers stay visible.
        this.marker.setHideCollidedSymbols(true);
        this.marker.setHideCollidedCaptions(true);
        this.marker.setHideCollidedMarkers(false);
        this.marker.setPosition(this.position);

        // The list must exist before addPlace, and selected, selectedIndex and collapsed must be
        // set before updateMarker, which reads all of them and needs at least one place.
        this.places = new ArrayList<PinnedPlaceInfo>();
        this.addPlace(pin);
        this.selected = false;
        this.selectedIndex = -1;
        this.collapsed = false;
        this.updateMarker();
        // The tag points back to this object, so code holding only the Marker can reach its
        // PlaceMarker.
        this.marker.setTag((Object)this);
        this.marker.setOnClickListener(this);
    }

    /**
     * A place already in the list (by equals) is removed and reinserted, so it is never held twice
     * and moves to the position for its current createdAt. Only the caption of a one-place list is
     * set here; the icon is not redrawn until updateMarker runs.
     */
    void addPlace(PinnedPlaceInfo placeInfo){
        int idx = this.places.indexOf(placeInfo);
        if (idx < 0) {
            this.insertPlace(placeInfo);
        }
        else {
            this.places.remove(idx);
            this.insertPlace(placeInfo);
        }
        if (this.places.size() == 1) {
            this.marker.setCaptionText(placeInfo.place.placeName);
        }
    }

    /**
     * The result depends only on this.places element 0, not on the arguments: a closed place gives
     * pin_closed_collapsed, otherwise the category key, e.g. icon "sushi" maps to restaurant and
     * gives pin_restaurant_collapsed.
     */
    OverlayImage getCollapsedIcon(ArrayList<PinnedPlaceInfo> places, String status){
        if (((PinnedPlaceInfo)this.places.get(0)).place.status.equals("permanently_closed")
                || ((PinnedPlaceInfo)this.places.get(0)).place.status.equals("temporarily_closed")) {
            return (OverlayImage) pinImages.get("pin_closed_collapsed");
        }else {
            return (OverlayImage) pinImages.get(String.format("pin_%s_collapsed", categoryByType.get(((PinnedPlaceInfo) this.places.get(0)).place.icon)));
        }
    }

    // Places are kept newest first; returns the position for a place created at the given date
    int indexForDate(Date date) {
        int i = 0;
        // Entries that are equal to or newer than the date are skipped, so ties go after existing
        // entries. Example: creation times [5, 3, 1] and a new time of 3 stop at index 2, after
        // the existing 3.
        while (i < this.places.size() && !((PinnedPlaceInfo)this.places.get(i)).createdAt.before(date)) {
            i++;
        }
        return i;
    }

    /**
     * Detaches the marker from the map; attachToMap can add it again.
     */
    void removeMarker() {
        this.marker.setMap(null);
    }

    void insertPlace(PinnedPlaceInfo placeInfo){
        int idx = indexForDate(placeInfo.createdAt);
        this.places.add(idx, placeInfo);
    }

    /**
     * Draws up to three pins overlapping from left to right: the first place as a full anchored
     * pin in front, and category-level "empty" pins for places 1 and 2 peeking out behind it.
     * Places from index 3 on are not drawn.
     */
    OverlayImage createStackedIcon(ArrayList<PinnedPlaceInfo> places){
        boolean showMore = places.size() >= 3;
        // With density 2 and three or more places the width is pinWidth + 64; with two places it
        // is pinWidth + 32. The height is one pin.
        Bitmap bitmap = Bitmap.createBitmap(pinSize.getWidth() + Math.round((showMore ? 4 : 2) * 8 * density), pinSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        Rect rect = new Rect();
        // Empty pins behind the first place, drawn back to front
        for (int i = (showMore ? 3 : 2) - 1; i >= 1; --i){
            PinnedPlaceInfo placeInfo = (PinnedPlaceInfo)this.places.get(i);
            Bitmap icon;
            if (placeInfo.place.status.equals("permanently_closed") || placeInfo.place.status.equals("temporarily_closed")) {
                if (placeInfo.isRated()) {
                    icon = ((OverlayImage) pinImages.get("pin_closed_empty_no_anchor_rated")).getBitmap(reactContext);
                }
                else {
                    icon = ((OverlayImage) pinImages.get("pin_closed_empty_no_anchor")).getBitmap(reactContext);
                }
            } else {
                if (placeInfo.isRated()) {
                    icon = ((OverlayImage) pinImages.get(String.format("pin_%s_empty_no_anchor_rated", categoryByType.get(placeInfo.place.icon)))).getBitmap(reactContext);
                }
                else {
                    icon = ((OverlayImage) pinImages.get(String.format("pin_%s_empty_no_anchor", categoryByType.get(placeInfo.place.icon)))).getBitmap(reactContext);
                }
            }
            int left = Math.round(density * ((i + (showMore ? 2 : 1)) * 8));
            rect.set(left, 0, left + icon.getWidth(), icon.getHeight());
            c.drawBitmap(icon, null, rect, null);
        }

        {
            // Drawn last so that it covers the back pins.
            PinnedPlaceInfo placeInfo = (PinnedPlaceInfo) this.places.get(0);
            Bitmap icon;
            if (placeInfo.place.status.equals("permanently_closed") || placeInfo.place.status.equals("temporarily_closed")) {
                if (placeInfo.isRated()) {
                    icon = ((OverlayImage) pinImages.get(String.format("pin_%s_closed_rated", placeInfo.place.icon))).getBitmap(reactContext);
                }
                else {
                    icon = ((OverlayImage) pinImages.get(String.format("pin_%s_closed", placeInfo.place.icon))).getBitmap(reactContext);
                }
            } else {
                if (placeInfo.isRated()) {
                    icon = ((OverlayImage) pinImages.get(String.format("pin_%s_rated", placeInfo.place.icon))).getBitmap(reactContext);
                }
                else {
                    icon = ((OverlayImage) pinImages.get(String.format("pin_%s", placeInfo.place.icon))).getBitmap(reactContext);
                }
            }
            int left = Math.round(density * ((showMore ? 2 : 1) * 8));
            rect.set(left, 0, left + icon.getWidth(), icon.getHeight());
            c.drawBitmap(icon, null, rect, null);
        }

        return OverlayImage.fromBitmap(bitmap);
    }


    /**
     * A place that is not in the list is ignored, and the last remaining place is never removed,
     * only logged. The caption moves to the new first place, but the icon and selectedIndex are
     * not recomputed here.
     */
    public void removePlace(PinnedPlaceInfo placeInfo){
        int idx = this.places.indexOf(placeInfo);
        if (idx >= 0) {
            // Together with the constructor and addPlace, this keeps places non-empty within this
            // class, which updateMarker's get(0) calls rely on.
            if (this.places.size() <= 1) {
                Log.d("KKK", "You cannot delete the last pinnedPlace from the userPin!");
            } else {
                this.places.remove(idx);
                PinnedPlaceInfo firstPin = (PinnedPlaceInfo) this.places.get(0);
                this.marker.setCaptionText(firstPin.place.placeName);
            }
        }
    }

    public boolean isSelected(){
        return this.selected;
    }
    public int getSelectedIndex(){
        return this.selectedIndex;
    }

    /**
     * Regardless of the new flag, the chosen index is reset. A single place becomes index 0 and is
     * published as placeMap.selectedPinnedPlace. Several places give -1 and null.
     */
    void setSelected(boolean selected){
        this.selected = selected;
        if (this.places.size() == 1){
            this.selectedIndex = 0;
            this.placeMap.selectedPinnedPlace = (PinnedPlaceInfo)this.places.get(this.selectedIndex);
        }
        else {
            this.selectedIndex = -1;
            this.placeMap.selectedPinnedPlace = null;
        }

        this.updateMarker();
    }

    /**
     * The index is stored as given and redrawn: -1 shows no active pin, and other values pick the
     * slot that createExpandedIcon draws active.
     */
    void setSelectedIndex(int index){
        this.selectedIndex = index;
        this.updateMarker();
    }

    void attachToMap(){
        // Uses whatever naverMap the PlaceMapView holds at call time.
        this.marker.setMap(this.placeMap.naverMap);
    }

    /**
     * Builds the anchored single-pin key from the type and status, e.g. icon "cafe", closed and
     * rated gives pin_cafe_closed_rated.
     */
    OverlayImage getPinIcon(PinnedPlaceInfo placeInfo, String status, boolean rated){
        if (status.equals("permanently_closed")
                || status.equals("temporarily_closed")) {
            if (rated) {
                return (OverlayImage) pinImages.get(String.format("pin_%s_closed_rated", placeInfo.place.icon));
            } else {
                return (OverlayImage) pinImages.get(String.format("pin_%s_closed", placeInfo.place.icon));
            }
        } else {
            if (rated) {
                return (OverlayImage) pinImages.get(String.format("pin_%s_rated", placeInfo.place.icon));
            } else {
                return (OverlayImage) pinImages.get(String.format("pin_%s", placeInfo.place.icon));
            }
        }
    }

    // Pins side by side; with five or more places only three are shown plus a "more" pin
    OverlayImage createExpandedIcon(ArrayList<PinnedPlaceInfo> places, int selectedIndex){
        // showMore is decided from this.places while the loop bounds use the argument;
        // updateMarker passes the same list, so they agree.
        boolean showMore = this.places.size() >= 5;
        // Example with pinWidth 60, activeWidth 80 and five places with index 1 selected: width =
        // 20 + 4 * 60 = 260 and height = active height. With three places and none selected: 180
        // wide and one normal pin tall.
        Bitmap bitmap = Bitmap.createBitmap((selectedIndex >= 0 ? activePinSize.getWidth() - pinSize.getWidth() : 0) + (showMore ? 4 : places.size()) * pinSize.getWidth(), selectedIndex >= 0 ? activePinSize.getHeight() : pinSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        Rect rect = new Rect();
        for (int i = 0; i < (showMore ? 3 : places.size()); ++i){
            PinnedPlaceInfo placeInfo = (PinnedPlaceInfo)places.get(i);
            Bitmap icon;
            // The active pin sits at the normal slot offset but takes the full active size and
            // starts at the top, which is why the other slots are shifted and centred.
            if (i == selectedIndex) {
                if (placeInfo.place.status.equals("permanently_closed") || placeInfo.place.status.equals("temporarily_closed"))
                    icon = ((OverlayImage) pinImages.get(String.format("pin_%s_closed_no_anchor_active", placeInfo.place.icon))).getBitmap(reactContext);
                else
                    icon = ((OverlayImage) pinImages.get(String.format("pin_%s_no_anchor_active", placeInfo.place.icon))).getBitmap(reactContext);


                int left = pinSize.getWidth() * i;
                int top = 0;

                rect.set(left, top, left + activePinSize.getWidth(), top + activePinSize.getHeight());
            }
            else{
                // When the selected place lies past the first three, slot 2 becomes a "more" pin
                // based on place 2's category, and slot 3 later shows the selected place as
                // active.
                if (showMore && selectedIndex >= 3 && i == 2) {
                    if (placeInfo.place.status.equals("permanently_closed") || placeInfo.place.status.equals("temporarily_closed")) {
                        if (placeInfo.isRated())
                            icon = ((OverlayImage) pinImages.get(String.format("pin_closed_more_no_anchor_rated"))).getBitmap(reactContext);
                        else
                            icon = ((OverlayImage) pinImages.get(String.format("pin_closed_more_no_anchor"))).getBitmap(reactContext);
                    } else {
                        if (placeInfo.isRated())
                            icon = ((OverlayImage) pinImages.get(String.format("pin_%s_more_no_anchor_rated", categoryByType.get(placeInfo.place.icon)))).getBitmap(reactContext);
                        else
                            icon = ((OverlayImage) pinImages.get(String.format("pin_%s_more_no_anchor", categoryByType.get(placeInfo.place.icon)))).getBitmap(reactContext);
                    }
                }
                else {
                    if (placeInfo.place.status.equals("permanently_closed") || placeInfo.place.status.equals("temporarily_closed")) {
                        if (placeInfo.isRated())
                            icon = ((OverlayImage) pinImages.get(String.format("pin_%s_closed_no_anchor_rated", placeInfo.place.icon))).getBitmap(reactContext);
                        else
                            icon = ((OverlayImage) pinImages.get(String.format("pin_%s_closed_no_anchor", placeInfo.place.icon))).getBitmap(reactContext);
                    }
                    else{
                        if (placeInfo.isRated())
                            icon = ((OverlayImage) pinImages.get(String.format("pin_%s_no_anchor_rated", placeInfo.place.icon))).getBitmap(reactContext);
                        else
                            icon = ((OverlayImage) pinImages.get(String.format("pin_%s_no_anchor", placeInfo.place.icon))).getBitmap(reactContext);
                    }
                }

                int left;
                int top;
                // Slots left of the selection keep offset pinWidth * i. The i == selectedIndex
                // case was handled above, so here this means i < selectedIndex.
                if (selectedIndex < 0 || i <= selectedIndex) {
                    left = pinSize.getWidth() * i;
                    // Normal pins are centred vertically against the taller active pin, e.g. (100
                    // - 80) / 2 = 10 pixels down.
                    top = (selectedIndex >= 0) ? ((activePinSize.getHeight() - pinSize.getHeight()) / 2) : 0;
                    rect.set(left, top, left + pinSize.getWidth(), top + pinSize.getHeight());
                }
                else {
                    // Slots right of the selection move right by the extra width of the active
                    // pin, e.g. slot 2 with selection 1 is at 120 + 20 = 140.
                    left = pinSize.getWidth() * i + (activePinSize.getWidth() - pinSize.getWidth());
                    top = (selectedIndex >= 0) ? ((activePinSize.getHeight() - pinSize.getHeight()) / 2) : 0;
                    rect.set(left, top, left + pinSize.getWidth(), top + pinSize.getHeight());
                }
            }
            c.drawBitmap(icon, null, rect, null);
        }
        if (showMore){
            PinnedPlaceInfo placeInfo;
            Bitmap icon;
            int left, top;

            // A selection at index 3 or beyond is drawn active in slot 3 at 3 * pinWidth; no shift
            // is needed because every earlier slot is a normal pin.
            if (selectedIndex >= 3) {
                placeInfo = (PinnedPlaceInfo)places.get(selectedIndex);

                if (placeInfo.place.status.equals("permanently_closed") || placeInfo.place.status.equals("temporarily_closed"))
                    icon = ((OverlayImage) pinImages.get(String.format("pin_%s_closed_no_anchor_active", placeInfo.place.icon))).getBitmap(reactContext);
                else
                    icon = ((OverlayImage) pinImages.get(String.format("pin_%s_no_anchor_active", placeInfo.place.icon))).getBitmap(reactContext);

                left = pinSize.getWidth() * 3;
                top = 0;

                rect.set(left, top, left + activePinSize.getWidth(), top + activePinSize.getHeight());
            }
            else{
                // Otherwise slot 3 is a "more" pin chosen from place 3's status and category,
                // shifted right only when an active pin was drawn in an earlier slot.
                placeInfo = (PinnedPlaceInfo)places.get(3);
                if (placeInfo.place.status.equals("permanently_closed") || placeInfo.place.status.equals("temporarily_closed")) {
                    if (placeInfo.isRated())
                        icon = ((OverlayImage) pinImages.get(String.format("pin_closed_more_no_anchor_rated"))).getBitmap(reactContext);
                    else
                        icon = ((OverlayImage) pinImages.get(String.format("pin_closed_more_no_anchor"))).getBitmap(reactContext);
                }
                else {
                    if (placeInfo.isRated())
                        icon = ((OverlayImage) pinImages.get(String.format("pin_%s_more_no_anchor_rated", categoryByType.get(placeInfo.place.icon)))).getBitmap(reactContext);
                    else
                        icon = ((OverlayImage) pinImages.get(String.format("pin_%s_more_no_anchor", categoryByType.get(placeInfo.place.icon)))).getBitmap(reactContext);
                }
                left = pinSize.getWidth() * 3 + (selectedIndex >= 0 ? (activePinSize.getWidth() - pinSize.getWidth()) : 0);
                top = (selectedIndex >= 0) ? ((activePinSize.getHeight() - pinSize.getHeight()) / 2) : 0;
                rect.set(left, top, left + pinSize.getWidth(), top + pinSize.getHeight());
            }

            c.drawBitmap(icon, null, rect, null);
        }

        return OverlayImage.fromBitmap(bitmap);
    }

    /**
     * Produces {type, spaceId, location: {latitude, longitude}, pinnedPlaces: [...]}, with
     * pinnedPlaces in list order, newest first.
     */
    public WritableMap toWritableMap(){
        WritableArray WArr = new WritableNativeArray();
        for (int i = 0; i < this.places.size(); ++i){
            WArr.pushMap(((PinnedPlaceInfo) this.places.get(i)).toWritableMap());
        }

        WritableMap WMap = new WritableNativeMap();
        WMap.putDouble("latitude", this.position.latitude);
        WMap.putDouble("longitude", this.position.longitude);

        WritableMap W = new WritableNativeMap();
        W.putString("type", type);
        W.putInt("spaceId", spaceId);
        W.putMap("location", WMap);
        W.putArray("pinnedPlaces", WArr);
        return W;
    }

    /**
     * Selected markers are raised to z-index 10000 above unselected ones at 0, and their caption
     * is forced visible. Unselected markers show either the collapsed icon, a single anchored pin
     * or the stacked icon.
     */
    public void updateMarker() {
        if (selected){
            this.marker.setZIndex(10000);
            this.marker.setForceShowCaption(true);
            this.marker.setCaptionAligns(Align.Bottom);
            // A single selected place always has selectedIndex 0 after setSelected, so it uses the
            // selected anchor together with its active drawable.
            if (this.selectedIndex >= 0) {
                this.marker.setAnchor(new PointF(0.5f, selectedAnchorY));
            } else
                this.marker.setAnchor(new PointF(0.5f, defaultAnchorY));

            if (this.places.size() == 1) {
                this.marker.setCaptionText(((PinnedPlaceInfo) this.places.get(0)).place.placeName);

                if (((PinnedPlaceInfo) this.places.get(0)).place.status.equals("permanently_closed")
                        || ((PinnedPlaceInfo) this.places.get(0)).place.status.equals("temporarily_closed"))
                    this.marker.setIcon((OverlayImage) pinImages.get(String.format("pin_%s_closed_active", ((PinnedPlaceInfo) this.places.get(0)).place.icon)));
                else
                    this.marker.setIcon((OverlayImage) pinImages.get(String.format("pin_%s_active", ((PinnedPlaceInfo) this.places.get(0)).place.icon)));
            }
            else if (this.places.size() >= 2) {
                // With several places the caption stays empty until a place is chosen, then shows
                // that place's name.
                this.marker.setIcon(createExpandedIcon(this.places, this.selectedIndex));

                if (this.selectedIndex < 0)
                    this.marker.setCaptionText("");
                else
                    this.marker.setCaptionText(((PinnedPlaceInfo) this.places.get(this.selectedIndex)).place.placeName);
            }
        }
        else{
            this.marker.setZIndex(0);
            this.marker.setForceShowCaption(false);
            this.marker.setAnchor(new PointF(0.5f, defaultAnchorY));
            // A collapsed marker clears its caption and shows one category-level icon for the
            // first place.
            if (this.collapsed) {
                this.marker.setCaptionText("");
                this.marker.setIcon(getCollapsedIcon(this.places, ((PinnedPlaceInfo) this.places.get(0)).place.status));
            }
            else {
                this.marker.setCaptionText(((PinnedPlaceInfo) this.places.get(0)).place.placeName);
                if (this.places.size() == 1) {
                    this.marker.setCaptionAligns(Align.Bottom, Align.Left, Align.Right);
                    this.marker.setIcon(getPinIcon((PinnedPlaceInfo) this.places.get(0), ((PinnedPlaceInfo) this.places.get(0)).place.status, ((PinnedPlaceInfo) this.places.get(0)).isRated()));
                }
                else if (this.places.size() >= 2) {
                    // A stacked marker drops left caption alignment, unlike a single pin.
                    this.marker.setCaptionAligns(Align.Bottom, Align.Right);
                    this.marker.setIcon(createStackedIcon(this.places));
                }
            }
        }
    }
}
