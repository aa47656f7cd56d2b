/*
 * Exposes map-view commands to JavaScript as a React Native native module. Each exported method
 * follows one pattern: it queues a UIBlock on UIManagerModule. When the UI manager runs that
 * block, it resolves the React view tag to a PlaceMapView and forwards the arguments to a method
 * of that view. Because the work is queued, each call returns before the view has changed. Results
 * reach JavaScript only through a Callback handed to the view or through events the view pushes.
 * An exception inside a block is printed and dropped.
 */
package com.elsaren.elsaren.map_view;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

/**
 * Keeps no state of its own beyond the React context. Each method looks up its target view afresh
 * by tag, so one module instance serves any number of map views.
 */
public class RCTNaverMapViewModule extends ReactContextBaseJavaModule {
    public RCTNaverMapViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches these methods under this module name, so renaming it breaks every
        // caller on that side.
        return "NaverMapViewManager";
    }

    /**
     * The ReadableArray is passed on unconverted, so the element layout it must have is whatever
     * PlaceMapView.setSearchedPlaces reads.
     */
    @ReactMethod
    public void setSearchedPlaces(final int viewId, final ReadableArray places) {
    // addUIBlock defers the view access until the UI manager executes its pending view operations.
    // Views created in the same JavaScript batch therefore exist by the time the tag is resolved.
    this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    // If the tag cannot be resolved, or it belongs to a view that is not a
                    // PlaceMapView, the exception lands in the catch below. The call then has no
                    // effect that JavaScript can observe.
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    view.setSearchedPlaces(places);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }
    /**
     * Takes only the view tag and undoes setSearchedPlaces through the view's clearSearchPlaces.
     */
    @ReactMethod
    public void clearSearchedPlaces(final int viewId) {
    this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    view.clearSearchPlaces();
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * The heading float is forwarded as given; its unit and range are whatever
     * PlaceMapView.setHeading expects.
     */
    @ReactMethod
    public void setHeading(final int viewId, final float heading) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    view.setHeading(heading);
                } catch (Exception e) {
                e.printStackTrace();
            }
            }
        });
    }

    /**
     * zoomIn and zoomOut carry no amount; the step size is decided by the view.
     */
    @ReactMethod
    public void zoomIn(final int viewId) {
    this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    view.zoomIn();
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    @ReactMethod
    public void zoomOut(final int viewId) {
    this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    view.zoomOut();
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Unlike zoomIn and zoomOut, this passes an absolute level, handed to zoomToLevel unchanged.
     */
    @ReactMethod
    public void zoomTo(final int viewId, final float zoom) {
    this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    view.zoomToLevel(zoom);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    @ReactMethod
    public void resetDatabase(final int viewId) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // Acts on the view's pinDatabase field directly. Unlike unpinPlace, no pin
                    // refresh or event follows in this block.
                    view.pinDatabase.resetSchema();
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    @ReactMethod
    public void unpinPlace(final int viewId, final String entityId) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // Order matters here. The pin is removed first and the map pins are rebuilt.
                    // Only then is the visible list read, so the event carries a list without the
                    // removed place.
                    view.removeUserPin(entityId);
                    view.refreshPins();
                    WritableMap event = new WritableNativeMap();
                    event.putArray("visiblePinnedPlaces", view.getVisiblePinnedPlaces());
                    // The event goes out through the view's own manager and React context.
                    // JavaScript listeners for onVisiblePinnedPlacesChanged on this view get the
                    // list under the key visiblePinnedPlaces.
                    view.viewManager.pushEvent(view.reactContext, view, "onVisiblePinnedPlacesChanged", event);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    @ReactMethod
    public void clearPinSelectionOnMapView(final int viewId) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // Takes only the view tag; what counts as the current selection is kept by the
                    // view.
                    view.clearSelection();
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }
    /**
     * The select* methods call a focus method on the view, while the change* methods call the
     * matching Quiet variant. The view defines what the quiet form leaves out.
     */
    @ReactMethod
    public void selectUserPlaceOnMapView(final int viewId, int placeId, String searchKeyword) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    view.focusUserPin(placeId, searchKeyword);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    @ReactMethod
    public void changeUserPlaceOnMapView(final int viewId, int placeId, String searchKeyword) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // Quiet counterpart of selectUserPlaceOnMapView, with the same placeId and
                    // searchKeyword.
                    view.focusUserPinQuiet(placeId, searchKeyword);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }
    @ReactMethod
    public void selectSearchPlaceOnMapView(final int viewId, int placeId, String searchKeyword) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // Targets a search-result pin; placeId and searchKeyword go to
                    // focusSearchPlace as given.
                    view.focusSearchPlace(placeId, searchKeyword);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }
    @ReactMethod
    public void selectPostPlaceOnMapView(final int viewId, int placeId, String searchKeyword) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // Targets a post pin; changePostPlaceOnMapView below is its Quiet counterpart.
                    view.focusPostPin(placeId, searchKeyword);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }
    @ReactMethod
    public void selectPinnedPlaceOnMapView(final int viewId, int placeId, String searchKeyword) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // This is the same view call as selectUserPlaceOnMapView: both reach
                    // focusUserPin with the same arguments, so the two JavaScript entry points
                    // behave alike.
                    view.focusUserPin(placeId, searchKeyword);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    @ReactMethod
    public void changePostPlaceOnMapView(final int viewId, int placeId, String searchKeyword) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // Quiet counterpart of selectPostPlaceOnMapView.
                    view.focusPostPinQuiet(placeId, searchKeyword);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    @ReactMethod
    public void changePinnedPlaceOnMapView(final int viewId, int placeId, String searchKeyword) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // Like changeUserPlaceOnMapView, this calls focusUserPinQuiet, so the two
                    // entry points behave alike.
                    view.focusUserPinQuiet(placeId, searchKeyword);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Each filter setter from here on changes one filter on the view and passes the Callback
     * along. When, and with what, the callback is invoked is decided by the view. If the block
     * fails before the view call, this code never invokes the callback.
     */
    @ReactMethod
    public void setTypeKeywordPinnedPlaces(final int viewId, String typeKeyword, final Callback callback) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // The JavaScript-side typeKeyword becomes the view's category filter.
                    view.filterCategory(typeKeyword, callback);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    @ReactMethod
    public void setSortKeyPinnedPlaces(final int viewId, String sortKey, final Callback callback) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // sortKey is handed to setSortOrder unchanged; the accepted keys are defined
                    // by the view.
                    view.setSortOrder(sortKey, callback);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    @ReactMethod
    public void setCostRatingsPinnedPlaces(final int viewId, ReadableMap costRatings, final Callback callback) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // costRatings is forwarded as a ReadableMap without inspection; its keys are
                    // read by setPriceFilter.
                    view.setPriceFilter(costRatings, callback);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    @ReactMethod
    public void setAttractivePinnedPlaces(final int viewId, boolean attractive, final Callback callback) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // The attractive flag drives the view's setFilterOpen.
                    view.setFilterOpen(attractive, callback);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    @ReactMethod
    public void setBookingPinnedPlaces(final int viewId, boolean booking, final Callback callback) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // The booking flag drives the view's setFilterBookable.
                    view.setFilterBookable(booking, callback);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    @ReactMethod
    public void setNotRatedOnlyPinnedPlaces(final int viewId, boolean notRatedOnly, final Callback callback) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // notRatedOnly reaches setFilterRated unchanged; no negation happens in this
                    // module.
                    view.setFilterRated(notRatedOnly, callback);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    @ReactMethod
    public void setParkingPinnedPlaces(final int viewId, boolean parking, final Callback callback) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // The parking flag drives the view's setFilterParking.
                    view.setFilterParking(parking, callback);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Applies every filter in one view call with a single callback, instead of chaining the
     * individual setters with a callback each.
     */
    @ReactMethod
    public void setAllFiltersPinnedPlaces(final int viewId, String typeKeyword, String sortKey, ReadableMap costRatings, boolean attractive, boolean booking, boolean notRatedOnly, boolean parking, final Callback callback) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // The view's argument order differs from this method's signature. sortKey
                    // comes before typeKeyword, and booking moves after notRatedOnly and parking.
                    // When editing either list, match arguments by name, not position.
                    view.setFilters(sortKey, typeKeyword, costRatings, attractive, notRatedOnly, parking, booking, callback);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }


    @ReactMethod
    public void goToLocation(final int viewId, final ReadableMap coordinate) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // The coordinate map is forwarded unparsed; the key names it must carry are
                    // defined by PlaceMapView.moveToCoordinate.
                    view.moveToCoordinate(coordinate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same as goToLocation, plus a zoom level. Both are passed in one moveToCoordinateZoom call.
     */
    @ReactMethod
    public void goToLocationAndZoom(final int viewId, final ReadableMap coordinate, final float zoom) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    view.moveToCoordinateZoom(coordinate, zoom);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @ReactMethod
    public void updatePlaceStatus(final int viewId, ReadableMap placeStatus) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // placeStatus is forwarded to handleUserPinUpdate as a raw map; this module
                    // neither validates nor converts it.
                    view.handleUserPinUpdate(placeStatus);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Answers through the callback, not a return value, because exported methods return void and
     * the lookup only runs later inside the UI block.
     */
    @ReactMethod
    public void isPlacePinned(final int viewId, String entityId, final Callback callback) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // The callback is handed to hasUserPin, which decides what value to send back.
                    view.hasUserPin(entityId, callback);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * getSearchPin and getUserPin return data only through their callbacks. If the view cannot be
     * resolved, the callback is never called.
     */
    @ReactMethod
    public void getSearchPin(final int viewId, int placeId, String searchKeyword, Callback callback) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    view.getSearchPlace(placeId, searchKeyword, callback);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    @ReactMethod
    public void getUserPin(final int viewId, int placeId, String searchKeyword, Callback callback) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    PlaceMapView view = (PlaceMapView) nativeViewHierarchyManager.resolveView(viewId);
                    // getUserPin is served by the view's getPinGroup with the same placeId and
                    // searchKeyword.
                    view.getPinGroup(placeId, searchKeyword, callback);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }
}
