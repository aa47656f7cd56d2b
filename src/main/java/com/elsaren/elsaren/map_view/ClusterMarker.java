/*
 * Wraps a Naver map Marker that stands for a list of PlaceItems, positioned at the first item's
 * location, and draws its icon from the pin images cached by loadResources. loadResources must run
 * before any marker is built, because the constructor and the icon builders read the static
 * activity, density, pinSize and pinIcons. addItem keeps items in createdAt order, and the focus
 * and selection state drives updateMarker. updateMarker picks one of four icons: a single pin, a
 * stacked icon when unfocused, or a horizontal row of pins when focused. onClick moves focus
 * between clusters through the owning PlaceMapView's selectedPostMarker and selectedPostPlace,
 * then asks the map to emit the selection.
 */
package com.elsaren.elsaren.map_view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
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

import geo.PlaceOverlayItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ClusterMarker implements PlaceOverlayItem, Overlay.OnClickListener {
  /**
   * Owning map view. attach, onClick and setFocused read and write its naverMap,
   * selectedPostMarker and selectedPostPlace fields.
   */
  PlaceMapView map;
  Marker marker;
  /**
   * Set once in the constructor to "space" when the first item's spaceId is positive, otherwise
   * "location". Only toMap reports it.
   */
  String type;
  Integer spaceId;
  /**
   * PlaceItems in ascending post.createdAt order, with no two sharing a place entityId. The list
   * is never empty after construction, and updateMarker reads index 0 unconditionally.
   */
  ArrayList items;
  private boolean focused;
  /**
   * -1 means no selection; otherwise it is an index into items. It is changed only through
   * setFocused and setSelectedIndex, both of which redraw.
   */
  private int selectedIndex;
  /**
   * Taken from the first item in the constructor and not changed by later addItem calls.
   */
  public LatLng position;

  /**
   * Shared by every marker. It is used to look up resources and to turn cached OverlayImages into
   * Bitmaps when composite icons are drawn.
   */
  private static ThemedReactContext activity;

  /**
   * Display density. It scales the 8 dp offset steps in buildStackIcon; at density 3, one step is
   * 24 px.
   */
  private static float density;

  /**
   * Pixel bounds of the pin_search_01 drawable. This is the slot size for every non-active pin in
   * a composite icon.
   */
  static Size pinSize;
  /**
   * Vertical anchor as a fraction of icon height: the point 58 of 64 units down the pin sits on
   * the position.
   */
  static float normalAnchorY = 58f/64f;
  /**
   * Pixel bounds of pin_search_01_active. It sizes the active slot in buildGroupIcon.
   */
  static Size activePinSize;
  /**
   * Anchor applied by updateMarker only when the marker is focused and selectedIndex >= 0.
   */
  static float activeAnchorY = 0.94574654f;

  /**
   * Maps each place icon key to one of five group names (restaurant, cafe, pub, culture,
   * convenience). The group selects the "empty" and "more" pins drawn for items other than the
   * front one.
   */
  static HashMap categoryNames = new HashMap();
  /**
   * OverlayImages keyed by drawable name. Lookups rebuild these names with String.format, so any
   * name not loaded here comes back as null.
   */
  static HashMap pinIcons = new HashMap();
  /**
   * Fills the static caches and must run before any ClusterMarker is constructed. Calling it again
   * puts the same keys again and refreshes activity and density.
   */
  static public void loadResources(ThemedReactContext activity) {
    ClusterMarker.activity = activity;

    density = activity.getResources().getDisplayMetrics().density;
    Resources res = activity.getResources();
    String packageName = activity.getPackageName();

    {
      // Icon keys drawn with the restaurant group pins.
      String[] categoryPlaces = {
          "eastern_restaurant",
          "western_restaurant",
          "grill",
          "seafood",
          "sushi",
          "chinese",
          "chicken",
          "pizza",
          "fastfood",
          "light_meal",
          "snack",
          "food_truck",
      };
      for (int i = 0; i < categoryPlaces.length; ++i) {
        categoryNames.put(categoryPlaces[i], "restaurant");
      }
    }
    {
      String[] categoryPlaces = {
          "cafe",
          "bakery",
          "dessert",
      };
      for (int i = 0; i < categoryPlaces.length; ++i) {
        categoryNames.put(categoryPlaces[i], "cafe");
      }
    }
    {
      String[] categoryPlaces = {
          "pub",
          "eastern_pub",
          "bar",
      };
      for (int i = 0; i < categoryPlaces.length; ++i) {
        categoryNames.put(categoryPlaces[i], "pub");
      }
    }
    {
      String[] categoryPlaces = {
        // culture
        "event",
        "shop",
        "food_shop",
        "media_shop",
        "gallery",
        "cultural_space",
        "entertainment",
        "hobby",
        "kids",
        "attraction",
        "leisure",
        "lodging",
      };
      for (int i = 0; i < categoryPlaces.length; ++i) {
        categoryNames.put(categoryPlaces[i], "culture");
      }
    }
    {
      // stadium, transportation and other join the convenience keys in the convenience group.
      String[] categoryPlaces = {
        "stadium",
        "transportation",
        // convenience
        "shopping",
        "mart",
        "spa",
        "sports",
        "pet",
        "hospital",
        "public_service",
        // other
        "other",
      };
      for (int i = 0; i < categoryPlaces.length; ++i) {
        categoryNames.put(categoryPlaces[i], "convenience");
      }
    }

    {
      // Every icon key from the five groups. Each key gets eight variants: rated or active, with
      // or without an anchor, open or closed.
      String[] categoryPlaces = {
          "eastern_restaurant",
          "western_restaurant",
          "grill",
          "seafood",
          "sushi",
          "chinese",
          "chicken",
          "pizza",
          "fastfood",
          "light_meal",
          "snack",
          "food_truck",

          "cafe",
          "bakery",
          "dessert",

          "pub",
          "eastern_pub",
          "bar",

          // culture
          "event",
          "shop",
          "food_shop",
          "media_shop",
          "gallery",
          "cultural_space",
          "entertainment",
          "hobby",
          "kids",
          "attraction",
          "leisure",
          "lodging",

          "stadium",
          "transportation",
          // convenience
          "shopping",
          "mart",
          "spa",
          "sports",
          "pet",
          "hospital",
          "public_service",
          // other
          "other",
      };
      for (int i = 0; i < categoryPlaces.length; ++i) {
        String place = categoryPlaces[i];

        {
          String name = "pin_" + place + "_rated";
          // getIdentifier resolves the drawable by name at runtime, so each built name must match
          // a drawable resource exactly.
          int identifier = res.getIdentifier(name, "drawable", packageName);
          pinIcons.put(name, OverlayImage.fromResource(identifier));
        }
        {
          String name = "pin_" + place + "_active";
          int identifier = res.getIdentifier(name, "drawable", packageName);
          pinIcons.put(name, OverlayImage.fromResource(identifier));
        }
        {
          String name = "pin_" + place + "_no_anchor_rated";
          int identifier = res.getIdentifier(name, "drawable", packageName);
          pinIcons.put(name, OverlayImage.fromResource(identifier));
        }
        {
          String name = "pin_" + place + "_no_anchor_active";
          int identifier = res.getIdentifier(name, "drawable", packageName);
          pinIcons.put(name, OverlayImage.fromResource(identifier));
        }

        {
          String name = "pin_" + place + "_closed_rated";
          int identifier = res.getIdentifier(name, "drawable", packageName);
          pinIcons.put(name, OverlayImage.fromResource(identifier));
        }
        {
          String name = "pin_" + place + "_closed_active";
          int identifier = res.getIdentifier(name, "drawable", packageName);
          pinIcons.put(name, OverlayImage.fromResource(identifier));
        }
        {
          String name = "pin_" + place + "_closed_no_anchor_rated";
          int identifier = res.getIdentifier(name, "drawable", packageName);
          pinIcons.put(name, OverlayImage.fromResource(identifier));
        }
        {
          String name = "pin_" + place + "_closed_no_anchor_active";
          int identifier = res.getIdentifier(name, "drawable", packageName);
          pinIcons.put(name, OverlayImage.fromResource(identifier));
        }
      }
    }
    {
      // Group-level pins, plus a "closed" group. Stacks use them behind the front pin, and group
      // icons use them as the "more" slot.
      String[] categoryPlaces = {
          "restaurant",
          "cafe",
          "pub",
          "culture",
          "convenience",
          "closed",
      };
      for (int i = 0; i < categoryPlaces.length; ++i) {
        String place = categoryPlaces[i];
        {
          String name = "pin_" + place + "_empty_no_anchor_rated";
          int identifier = res.getIdentifier(name, "drawable", packageName);
          pinIcons.put(name, OverlayImage.fromResource(identifier));
        }
        {
          String name = "pin_" + place + "_more_no_anchor_rated";
          int identifier = res.getIdentifier(name, "drawable", packageName);
          pinIcons.put(name, OverlayImage.fromResource(identifier));
        }
      }
    }

    {
      // inJustDecodeBounds reads only width and height, without allocating a bitmap. The same
      // options object is reused, and the second decode overwrites its outWidth and outHeight.
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeResource(res, res.getIdentifier("pin_search_01", "drawable", packageName), options);
      pinSize = new Size(options.outWidth, options.outHeight);
      BitmapFactory.decodeResource(res, res.getIdentifier("pin_search_01_active", "drawable", packageName), options);
      activePinSize = new Size(options.outWidth, options.outHeight);
    }
  }

  /**
   * Draws the unfocused multi-item icon: the first item's full rated pin, with one or two
   * group-colored empty pins peeking out to its right. The canvas is the pin width plus 2 or 4
   * steps of 8*density, so three or more items at density 2 add 64 px. Later drawBitmap calls
   * paint over earlier ones, so the rear pins are drawn first.
   */
  OverlayImage buildStackIcon(ArrayList items) {
    // With three or more items, only the first three are drawn.
    boolean abbreviated = items.size() >= 3;
    Bitmap config = Bitmap.createBitmap(
        pinSize.getWidth() + Math.round((abbreviated ? 4 : 2) * 8 * density),
        pinSize.getHeight(),
        Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(config);
    Rect dstRect = new Rect();

    if (abbreviated) {
      {
        PlaceItem item = (PlaceItem) this.items.get(2);
        Bitmap bitmap;
        // Closed rear items all use the shared closed empty pin instead of their group color.
        if (item.place.status.equals("permanently_closed") || item.place.status.equals("temporarily_closed")) {
          bitmap = ((OverlayImage) pinIcons.get("pin_closed_empty_no_anchor_rated")).getBitmap(this.activity);
        } else {
          bitmap = ((OverlayImage) pinIcons.get(String.format("pin_%s_empty_no_anchor_rated", categoryNames.get(item.place.icon)))).getBitmap(this.activity);
        }
        // Items 2, 1 and 0 sit at 32, 24 and 16 dp, so each nearer pin covers all but an 8 dp
        // strip of the one behind it.
        int x = Math.round(4 * 8 * density);
        dstRect.set(x, 0, x + bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, null, dstRect, null);
      }

      {
        PlaceItem item = (PlaceItem) this.items.get(1);
        Bitmap bitmap;
        if (item.place.status.equals("permanently_closed") || item.place.status.equals("temporarily_closed")) {
          bitmap = ((OverlayImage) pinIcons.get("pin_closed_empty_no_anchor_rated")).getBitmap(this.activity);
        } else {
          bitmap = ((OverlayImage) pinIcons.get(String.format("pin_%s_empty_no_anchor_rated", categoryNames.get(item.place.icon)))).getBitmap(this.activity);
        }
        int x = Math.round(3 * 8 * density);
        dstRect.set(x, 0, x + bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, null, dstRect, null);
      }

      {
        PlaceItem item = (PlaceItem) this.items.get(0);
        Bitmap bitmap;
        if (item.place.status.equals("permanently_closed") || item.place.status.equals("temporarily_closed")) {
          // The front item uses its own icon key, not its group's pin.
          bitmap = ((OverlayImage) pinIcons.get(String.format("pin_%s_closed_rated", item.place.icon))).getBitmap(this.activity);
        } else {
          bitmap = ((OverlayImage) pinIcons.get(String.format("pin_%s_rated", item.place.icon))).getBitmap(this.activity);
        }
        int x = Math.round(2 * 8 * density);
        dstRect.set(x, 0, x + bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, null, dstRect, null);
      }
    } else {
      {
        PlaceItem item = (PlaceItem) this.items.get(1);
        Bitmap bitmap;
        if (item.place.status.equals("permanently_closed") || item.place.status.equals("temporarily_closed")) {
          bitmap = ((OverlayImage) pinIcons.get("pin_closed_empty_no_anchor_rated")).getBitmap(this.activity);
        } else {
          bitmap = ((OverlayImage) pinIcons.get(String.format("pin_%s_empty_no_anchor_rated", categoryNames.get(item.place.icon)))).getBitmap(this.activity);
        }
        int x = Math.round(2 * 8 * density);
        dstRect.set(x, 0, x + bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, null, dstRect, null);
      }

      {
        PlaceItem item = (PlaceItem) this.items.get(0);
        Bitmap bitmap;
        if (item.place.status.equals("permanently_closed") || item.place.status.equals("temporarily_closed")) {
          bitmap = ((OverlayImage) pinIcons.get(String.format("pin_%s_closed_rated", item.place.icon))).getBitmap(this.activity);
        } else {
          bitmap = ((OverlayImage) pinIcons.get(String.format("pin_%s_rated", item.place.icon))).getBitmap(this.activity);
        }
        int x = Math.round(1 * 8 * density);
        dstRect.set(x, 0, x + bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, null, dstRect, null);
      }
    }

    // Rebuilt on each updateMarker call while the cluster is unfocused and has two or more items.
    return OverlayImage.fromBitmap(config);
  }

  /**
   * Lays items side by side, one pinSize slot each, for a focused cluster. With five or more items
   * it shows three slots plus a fourth, which holds either the active item or a "more" pin. When
   * activeIndex >= 0, the active pin spans the full height, the other pins are vertically
   * centered, and pins after the active one shift right by the active pin's extra width.
   */
  OverlayImage buildGroupIcon(ArrayList items, int activeIndex) {
    boolean abbreviated = this.items.size() >= 5;

    // Example: pinSize 40x50, activePinSize 52x64, three items and activeIndex 1 give a 132x64
    // canvas, with pins at x 0, 40 (active) and 92, and the inactive ones at y 7.
    Bitmap config = Bitmap.createBitmap(
        (activeIndex >= 0) ?
            ((pinSize.getWidth() * (abbreviated ? 4 : items.size()) + (activePinSize.getWidth() - pinSize.getWidth()))) :
            (pinSize.getWidth() * (abbreviated ? 4 : items.size())),
        (activeIndex >= 0) ? activePinSize.getHeight() : pinSize.getHeight(),
        Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(config);
    Rect dstRect = new Rect();

    // In abbreviated mode this loop fills slots 0 to 2, and slot 3 is drawn after it.
    for (int i = 0; i < (abbreviated ? 3 : items.size()); ++i) {
      PlaceItem item = (PlaceItem) items.get(i);

      Bitmap bitmap;
      int x;
      int y;
      if (i == activeIndex) {
        bitmap = item.place.status.equals("permanently_closed") || item.place.status.equals("temporarily_closed") ?
            ((OverlayImage) pinIcons.get(String.format("pin_%s_closed_no_anchor_active", item.place.icon))).getBitmap(this.activity) :
            ((OverlayImage) pinIcons.get(String.format("pin_%s_no_anchor_active", item.place.icon))).getBitmap(this.activity);

        x = pinSize.getWidth() * i;
        y = 0;
        dstRect.set(x, y, x + activePinSize.getWidth(), y + activePinSize.getHeight());
      } else {
        // When the active item lies beyond the first three, slot 2 becomes a "more" pin so the
        // active item can take slot 3.
        if (abbreviated && activeIndex >= 3 && i == 2) {
          bitmap = item.place.status.equals("permanently_closed") || item.place.status.equals("temporarily_closed") ?
              ((OverlayImage) pinIcons.get(String.format("pin_closed_more_no_anchor_rated", categoryNames.get(item.place.icon)))).getBitmap(this.activity) :
              ((OverlayImage) pinIcons.get(String.format("pin_%s_more_no_anchor_rated", categoryNames.get(item.place.icon)))).getBitmap(this.activity);
        } else {
          bitmap = item.place.status.equals("permanently_closed") || item.place.status.equals("temporarily_closed") ?
              ((OverlayImage) pinIcons.get(String.format("pin_%s_closed_no_anchor_rated", item.place.icon))).getBitmap(this.activity) :
              ((OverlayImage) pinIcons.get(String.format("pin_%s_no_anchor_rated", item.place.icon))).getBitmap(this.activity);
        }

        // Pins after the active one move right by its extra width so they do not overlap it.
        if (activeIndex >= 0 && i > activeIndex) {
          x = pinSize.getWidth() * i + (activePinSize.getWidth() - pinSize.getWidth());
          // Centers the shorter pin within the active height using integer division, so an odd
          // difference rounds down.
          y = (activeIndex >= 0) ? ((activePinSize.getHeight() - pinSize.getHeight()) / 2) : 0;
          dstRect.set(x, y, x + pinSize.getWidth(), y + pinSize.getHeight());
        } else {
          x = pinSize.getWidth() * i;
          y = (activeIndex >= 0) ? ((activePinSize.getHeight() - pinSize.getHeight()) / 2) : 0;
          dstRect.set(x, y, x + pinSize.getWidth(), y + pinSize.getHeight());
        }
      }
      canvas.drawBitmap(bitmap, null, dstRect, null);
    }

    if (abbreviated) {
      PlaceItem item;
      Bitmap bitmap;
      int x;
      int y;
      // Example: activeIndex 6 of 8 shows items 0 and 1, a "more" pin for item 2, and then item 6
      // as the active pin in slot 3.
      if (activeIndex >= 3) {
        item = (PlaceItem) items.get(activeIndex);
        bitmap = item.place.status.equals("permanently_closed") || item.place.status.equals("temporarily_closed") ?
            ((OverlayImage) pinIcons.get(String.format("pin_%s_closed_no_anchor_active", item.place.icon))).getBitmap(this.activity) :
            ((OverlayImage) pinIcons.get(String.format("pin_%s_no_anchor_active", item.place.icon))).getBitmap(this.activity);
        x = pinSize.getWidth() * 3;
        y = 0;
        dstRect.set(x, y, x + activePinSize.getWidth(), y + activePinSize.getHeight());
      } else {
        // Otherwise slot 3 is a "more" pin built from item 3. It is shifted right when an earlier
        // slot holds the active pin.
        item = (PlaceItem) items.get(3);
        bitmap = item.place.status.equals("permanently_closed") || item.place.status.equals("temporarily_closed") ?
            ((OverlayImage) pinIcons.get(String.format("pin_closed_more_no_anchor_rated", categoryNames.get(item.place.icon)))).getBitmap(this.activity) :
            ((OverlayImage) pinIcons.get(String.format("pin_%s_more_no_anchor_rated", categoryNames.get(item.place.icon)))).getBitmap(this.activity);

        x = pinSize.getWidth() * 3 + (activeIndex >= 0 ? (activePinSize.getWidth() - pinSize.getWidth()) : 0);
        y = (activeIndex >= 0) ? ((activePinSize.getHeight() - pinSize.getHeight()) / 2) : 0;
        dstRect.set(x, y, x + pinSize.getWidth(), y + pinSize.getHeight());
      }

      canvas.drawBitmap(bitmap, null, dstRect, null);
    }

    return OverlayImage.fromBitmap(config);
  }

  /**
   * Icon for an unfocused single item. The status argument picks the closed or open variant, but
   * the key always comes from item.place.icon.
   */
  OverlayImage pinIconFor(PlaceItem item, String status) {
    if (status.equals("permanently_closed") || status.equals("temporarily_closed")) {
      return (OverlayImage) pinIcons.get(String.format("pin_%s_closed_rated", item.place.icon));
    } else {
      return (OverlayImage) pinIcons.get(String.format("pin_%s_rated", item.place.icon));
    }
  }

  @Override
  public boolean onClick(Overlay overlay) {
    if (focused) {
      if (items.size() > 1) {
        // setSelectedIndex redraws but does not touch map.selectedPostPlace, so the place is
        // cleared here before notifying.
        setSelectedIndex(-1);
        this.map.selectedPostPlace = null;
        this.map.emitPostPinSelected();
      }
    } else {
      // The previous cluster must lose focus first, because its setFocused also writes
      // map.selectedPostPlace and this cluster's setFocused below must have the last word.
      if (this.map.selectedPostMarker != null) {
        this.map.selectedPostMarker.setFocused(false);
        this.map.selectedPostMarker = null;
      }
      this.setFocused(true);
      this.map.selectedPostMarker = this;

      if (items.size() == 1) {
        setSelectedIndex(0);
        this.map.selectedPostPlace = (PlaceItem) items.get(selectedIndex);
      }
      // Emitted for groups too; for a group, setFocused has left selectedPostPlace null.
      this.map.emitPostPinSelected();
    }
    return true;
  }

  @Override
  public LatLng getPosition() {
    return position;
  }

  /**
   * Builds the marker around a first item; updateMarker needs pinIcons, so loadResources must have
   * run. The tag and click listener are set after the first draw, and the marker appears on a map
   * only after attach.
   */
  public ClusterMarker(PlaceMapView map, PlaceItem item) {
    this.map = map;
    this.type = item.place.spaceId > 0 ? "space" : "location";
    this.spaceId = item.place.spaceId;
    this.position = item.place.location;

    this.marker = new Marker();
    this.marker.setZIndex(0);
    this.marker.setCaptionTextSize(13);
    this.marker.setCaptionOffset(0);
    // When unfocused, a caption may fall below, left or right. Colliding captions and symbols are
    // hidden, but overlapping markers stay visible.
    this.marker.setCaptionAligns(Align.Bottom, Align.Left, Align.Right);
    this.marker.setAnchor(new PointF(0.5f, normalAnchorY));
    this.marker.setForceShowIcon(true);
    this.marker.setForceShowCaption(false);
    this.marker.setHideCollidedSymbols(true);
    this.marker.setHideCollidedCaptions(true);
    this.marker.setHideCollidedMarkers(false);
    this.marker.setPosition(this.position);

    this.items = new ArrayList();
    addItem(item);
    focused = false;
    selectedIndex = -1;
    updateMarker();

    this.marker.setTag(this);
    this.marker.setOnClickListener(this);
  }

  /**
   * Skips an item whose place entityId is already present, as matched by PlaceItem.equals. It does
   * not redraw, so the icon reflects the new item only after the next updateMarker.
   */
  void addItem(PlaceItem item) {
    if (this.items.indexOf(item) < 0) {
      insertSorted(item);

      // Only the very first item sets the caption here.
      if (this.items.size() == 1) {
        this.marker.setCaptionText(item.place.placeName);
      }
    }
  }

  // Index of the first item whose post is not older than the given date.
  int indexForDate(Date date) {
    // Linear scan; an equal date also stops it, so a new item goes before existing items with the
    // same createdAt. For dates [1, 3, 5], date 3 returns 1.
    int i = 0;
    for (; i < items.size(); ++i) {
      if (!((PlaceItem) items.get(i)).post.createdAt.before(date)) {
        break;
      }
    }
    return i;
  }

  /**
   * Keeps items ascending by createdAt, so index 0 is the oldest post and supplies the unfocused
   * caption and front pin.
   */
  void insertSorted(PlaceItem item) {
    int i = indexForDate(item.post.createdAt);
    this.items.add(i, item);
  }

  /**
   * Focusing or unfocusing always resets the selection: a single item is selected at 0 and a group
   * has none. map.selectedPostPlace is overwritten either way.
   */
  void setFocused(boolean v) {
    focused = v;
    if (this.items.size() == 1) {
      selectedIndex = 0;
      this.map.selectedPostPlace = (PlaceItem) this.items.get(0);
    } else {
      selectedIndex = -1;
      this.map.selectedPostPlace = null;
    }
    this.updateMarker();


  }
  /**
   * There is no range check, so the value must be -1 or a valid index into items: when the marker
   * is focused, updateMarker and buildGroupIcon index items with it.
   */
  void setSelectedIndex(int value) {
    selectedIndex = value;
    this.updateMarker();
  }

  /**
   * Shows the marker on the map view's naverMap.
   */
  void attach() {
    marker.setMap(map.naverMap);
  }

  /**
   * Serializes the cluster for the React Native bridge: type, spaceId, location as latitude and
   * longitude, and postPlaces in createdAt order built by each PlaceItem's toMap.
   */
  public WritableMap toMap() {
    WritableArray placeItems = new WritableNativeArray();
    for (int i = 0; i < items.size(); ++i) {
      PlaceItem item = (PlaceItem) items.get(i);
      placeItems.pushMap(item.toMap());
    }

    WritableMap positionMap = new WritableNativeMap();
    positionMap.putDouble("latitude", this.position.latitude);
    positionMap.putDouble("longitude", this.position.longitude);

    WritableMap res = new WritableNativeMap();
    res.putString("type", this.type);
    res.putInt("spaceId", this.spaceId);
    res.putMap("location", positionMap);
    res.putArray("postPlaces", placeItems);

    return res;
  }

  /**
   * Applies focus and selection to z-order, caption and anchor, then picks the icon. When focused,
   * z 10000 lifts the marker above z-0 markers and the caption is forced on. When unfocused, the
   * caption comes from the oldest item. The second pass can override the caption set by the first
   * for focused groups.
   */
  public void updateMarker() {
    if (focused) {
      marker.setZIndex(10000);
      marker.setForceShowCaption(true);
      marker.setCaptionAligns(Align.Bottom);

      if (selectedIndex >= 0) {
        // A selected item is drawn with the taller active pin, so the anchor switches to match it.
        marker.setAnchor(new PointF(0.5f, activeAnchorY));
      } else {
        marker.setAnchor(new PointF(0.5f, normalAnchorY));
      }
    } else {
      marker.setZIndex(0);
      marker.setForceShowCaption(false);
      marker.setAnchor(new PointF(0.5f, normalAnchorY));
      marker.setCaptionText(((PlaceItem) items.get(0)).place.placeName);
    }

    if (focused) {
      if (this.items.size() == 1) {
        this.marker.setCaptionText(((PlaceItem) items.get(0)).place.placeName);
        if (((PlaceItem) items.get(0)).place.status.equals("permanently_closed") || ((PlaceItem) items.get(0)).place.status.equals("temporarily_closed")) {
          this.marker.setIcon((OverlayImage) pinIcons.get(String.format("pin_%s_closed_active", ((PlaceItem) items.get(0)).place.icon)));
        } else {
          this.marker.setIcon((OverlayImage) pinIcons.get(String.format("pin_%s_active", ((PlaceItem) items.get(0)).place.icon)));
        }

      } else if (this.items.size() >= 2) {
        this.marker.setIcon(buildGroupIcon(this.items, selectedIndex));
        if (selectedIndex < 0) {
          // A focused group with no selection shows an empty caption.
          this.marker.setCaptionText("");
        } else {
          this.marker.setCaptionText(((PlaceItem) items.get(selectedIndex)).place.placeName);
        }
      }
    } else {
      if (this.items.size() == 1) {
        // Alignment is reset here because the focused branch narrowed it to Bottom; a stack allows
        // only Bottom or Right.
        this.marker.setCaptionAligns(Align.Bottom, Align.Left, Align.Right);
        this.marker.setIcon(pinIconFor(((PlaceItem) items.get(0)), ((PlaceItem) items.get(0)).place.status));
      } else if (this.items.size() >= 2) {
        this.marker.setCaptionAligns(Align.Bottom, Align.Right);
        this.marker.setIcon(buildStackIcon(this.items));
      }
    }
  }
}
