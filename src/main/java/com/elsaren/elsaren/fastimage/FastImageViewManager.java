/*
 * Makes plain ImageViews for JavaScript and loads each view's source through the app's Glide
 * request manager. setSource normalizes the url, picks cache options, records the view under that
 * url and registers this manager with FastImageLoader. That lets onProgress fan progress out to
 * every view waiting on the same url. When Glide reports success or failure, loadEnded drops the
 * view and unregisters the url once no view waits on it, and an event carries the outcome to that
 * view's JavaScript handler.
 */
package com.elsaren.elsaren.fastimage;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elsaren.elsaren.GlideOptions;
import com.elsaren.elsaren.GlideRequestManager;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Exposed to JS as "FastImageView". Shows its source's remote image through Glide and reports
 * download progress, load and error to JS as view events.
 */
public class FastImageViewManager extends SimpleViewManager<ImageView> implements ProgressListener {
    /**
     * Touched both by the UI thread and by whichever thread calls onProgress, so every access
     * locks this map. Several views can wait on one url, and a view is added once per setSource
     * call.
     */
    private final Map<String, List<ImageView>> viewsForUrl = new HashMap<>();

    @Override
    public String getName() {
        return "FastImageView";
    }

    @Override
    protected ImageView createViewInstance(ThemedReactContext reactContext) {
        return new ImageView(reactContext);
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Direct events: each one goes only to the view that raised it, under the registration
        // name as its JavaScript prop.
        Map map = new HashMap<>();
        map.put("onFastImageProgress", MapBuilder.of("registrationName", "onFastImageProgress"));
        map.put("onFastImageLoad", MapBuilder.of("registrationName", "onFastImageLoad"));
        map.put("onFastImageError", MapBuilder.of("registrationName", "onFastImageError"));
        return map;
    }

    /**
     * {uri, cache}: cache is "immutable" (the default), "web" or "cacheOnly".
     */
    @ReactProp(name = "source")
    public void setSource(final ImageView view, ReadableMap source) {
        // Views and progress are keyed by the URL string that OkHttp requests (percent-encoded),
        // which is what FastImageLoader reports progress under.
        String uri = source.getString("uri");
        // If HttpUrl.parse returns null, for example for a scheme that is not http or https, the
        // raw uri becomes the key.
        HttpUrl requested = HttpUrl.parse(new GlideUrl(uri).toStringUrl());
        final String url = requested != null ? requested.toString() : uri;
        GlideOptions options = new GlideOptions();
        // Any cache value other than web or cacheOnly, or no value at all, takes the default
        // branch.
        switch (cacheStrategy(source)) {
            case WEB:
                // Revalidated with the server every time, so nothing is kept by Glide.
                options = options.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
                break;
            case CACHE_ONLY:
                // With nothing cached, Glide fails the request instead of fetching, which ends in
                // onFastImageError.
                options = options.onlyRetrieveFromCache(true);
                break;
            default:
                // AUTOMATIC lets Glide choose what to keep on disk based on where the data came
                // from.
                options = options.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                break;
        }
        // The view is recorded before the request starts, so progress reported during the load
        // already finds it.
        synchronized (viewsForUrl) {
            List<ImageView> views = viewsForUrl.get(url);
            if (views == null) {
                views = new ArrayList<>();
                viewsForUrl.put(url, views);
            }
            views.add(view);
        }
        // Registered again on every call for this url; only loadEnded removes it.
        FastImageLoader.registerListener(url, this);

        ((GlideRequestManager) Glide.with(view.getContext()))
                .load(new GlideUrl(url))
                .apply(options)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        loadEnded(url, view);
                        pushEvent(view, "onFastImageError", new WritableNativeMap());
                        // Returning false lets Glide go on with its normal handling, such as
                        // placing the error drawable or the image in the view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        loadEnded(url, view);
                        WritableMap event = new WritableNativeMap();
                        // Intrinsic sizes of the decoded drawable; Drawable reports -1 when it has
                        // none.
                        event.putInt("width", resource.getIntrinsicWidth());
                        event.putInt("height", resource.getIntrinsicHeight());
                        pushEvent(view, "onFastImageLoad", event);
                        return false;
                    }
                })
                .into(view);
    }

    /**
     * For a source of {uri} or {uri, cache: null} this gives IMMUTABLE, and for {cache: "web"} it
     * gives WEB.
     */
    private static CacheStrategy cacheStrategy(ReadableMap source) {
        String cache = source.hasKey("cache") ? source.getString("cache") : null;
        if ("web".equals(cache)) {
            return CacheStrategy.WEB;
        }
        if ("cacheOnly".equals(cache)) {
            return CacheStrategy.CACHE_ONLY;
        }
        return CacheStrategy.IMMUTABLE;
    }

    /**
     * Removes one entry for the view. When the url's last waiting view is gone, the entry and the
     * loader listener go together, so a later setSource for that url starts fresh.
     */
    private void loadEnded(String url, ImageView view) {
        synchronized (viewsForUrl) {
            List<ImageView> views = viewsForUrl.get(url);
            if (views != null) {
                views.remove(view);
                if (views.isEmpty()) {
                    viewsForUrl.remove(url);
                    FastImageLoader.unregisterListener(url);
                }
            }
        }
    }

    @Override
    public void onProgress(String url, long loaded, long total) {
        List<ImageView> views;
        synchronized (viewsForUrl) {
            // The list is copied under the lock and the events are sent outside it, so dispatch
            // never holds the lock and a concurrent loadEnded cannot change the list during the
            // loop; an unknown url sends nothing.
            views = viewsForUrl.containsKey(url) ? new ArrayList<>(viewsForUrl.get(url)) : new ArrayList<>();
        }
        for (ImageView view : views) {
            WritableMap event = new WritableNativeMap();
            // The bridge map takes ints, so both long counts are cast.
            event.putInt("loaded", (int) loaded);
            event.putInt("total", (int) total);
            pushEvent(view, "onFastImageProgress", event);
        }
    }

    @Override
    public float getGranularityPercentage() {
        return 0.5f;
    }

    /**
     * The cast holds for views made by createViewInstance, whose context is the
     * ThemedReactContext; the event is addressed by the view's id.
     */
    private static void pushEvent(ImageView view, String name, WritableMap event) {
        ((ThemedReactContext) view.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), name, event);
    }
}
