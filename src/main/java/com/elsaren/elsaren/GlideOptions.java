/*
 * Gives Glide's request-option builder a GlideOptions return type, so chained calls such as
 * placeholder(...).priority(...).override(...) keep this type. Each override calls the
 * RequestOptions method of the same name and casts its result. The class has no fields of its own,
 * so every option value lives in the superclass and the order of calls follows that class's rules.
 */
package com.elsaren.elsaren;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

// Request options whose overrides return this type so that calls can be chained.
public final class GlideOptions extends RequestOptions implements Cloneable {
    /**
     * With true, the load is served from Glide's caches and is not fetched from its source.
     */
    @Override
    public GlideOptions onlyRetrieveFromCache(boolean value) {
        return (GlideOptions) super.onlyRetrieveFromCache(value);
    }

    @Override
    public GlideOptions optionalCenterCrop() {
        return (GlideOptions) super.optionalCenterCrop();
    }

    @Override
    public GlideOptions optionalCenterInside() {
        return (GlideOptions) super.optionalCenterInside();
    }

    @Override
    public GlideOptions optionalFitCenter() {
        return (GlideOptions) super.optionalFitCenter();
    }

    /**
     * A single value sets both width and height, so override(200) requests a 200 by 200 target.
     */
    @Override
    public GlideOptions override(int value) {
        return (GlideOptions) super.override(value);
    }

    @Override
    public GlideOptions override(int first, int second) {
        return (GlideOptions) super.override(first, second);
    }

    @Override
    public GlideOptions placeholder(Drawable drawable) {
        return (GlideOptions) super.placeholder(drawable);
    }

    @Override
    public GlideOptions priority(Priority value) {
        return (GlideOptions) super.priority(value);
    }

    @Override
    public GlideOptions set(Option key, Object value) {
        return (GlideOptions) super.set(key, value);
    }

    @Override
    public GlideOptions signature(Key value) {
        return (GlideOptions) super.signature(value);
    }

    /**
     * The multiplier scales the requested size; 0.5 on a 400 by 300 target asks for a 200 by 150
     * image.
     */
    @Override
    public GlideOptions sizeMultiplier(float value) {
        return (GlideOptions) super.sizeMultiplier(value);
    }

    @Override
    public GlideOptions skipMemoryCache(boolean value) {
        return (GlideOptions) super.skipMemoryCache(value);
    }

    @Override
    public GlideOptions transform(Transformation value) {
        return (GlideOptions) super.transform(value);
    }

    @Override
    public GlideOptions useAnimationPool(boolean value) {
        return (GlideOptions) super.useAnimationPool(value);
    }

    /**
     * Copies the options set in other onto this set; values set in other replace the matching
     * values here.
     */
    @Override
    public GlideOptions apply(BaseRequestOptions other) {
        return (GlideOptions) super.apply(other);
    }

    /**
     * Marks the options so that a change made after lock() goes to a copy instead of failing.
     */
    @Override
    public GlideOptions autoClone() {
        return (GlideOptions) super.autoClone();
    }

    /**
     * Returns an independent copy whose later changes leave this instance untouched; the cast
     * keeps the copy usable in a GlideOptions chain.
     */
    @Override
    public GlideOptions clone() {
        return (GlideOptions) super.clone();
    }

    @Override
    public GlideOptions decode(Class type) {
        return (GlideOptions) super.decode(type);
    }

    @Override
    public GlideOptions diskCacheStrategy(DiskCacheStrategy value) {
        return (GlideOptions) super.diskCacheStrategy(value);
    }

    @Override
    public GlideOptions downsample(DownsampleStrategy value) {
        return (GlideOptions) super.downsample(value);
    }

    @Override
    public GlideOptions error(Drawable drawable) {
        return (GlideOptions) super.error(drawable);
    }

    /**
     * Freezes the option set, so call it once all options are in place; later setters fail unless
     * autoClone() was called first.
     */
    @Override
    public GlideOptions lock() {
        return (GlideOptions) super.lock();
    }
}
