/*
 * Subclasses Glide's RequestBuilder only to narrow return types. Each override calls the
 * superclass method and casts the result back to GlideImageRequestBuilder, so a chain of option
 * calls keeps this type. No override adds state or changes behavior. The casts hold only while the
 * superclass returns this builder or a copy of it. Instances are created by
 * GlideRequestManager.as.
 */
package com.elsaren.elsaren;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Extends the raw RequestBuilder type, so the resource type is tracked only through the
 * transcodeClass argument, and every method here works on Object models and raw listeners without
 * generic checks.
 */
public class GlideImageRequestBuilder extends RequestBuilder implements Cloneable {
    /**
     * Package-private, so instances are built by GlideRequestManager.as rather than by outside
     * callers.
     */
    GlideImageRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass, Context context) {
        // Passes everything straight to the superclass; transcodeClass fixes the resource class
        // the finished request delivers.
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideImageRequestBuilder addListener(RequestListener requestListener) {
        // Unlike listener below, this keeps the listeners already set and adds one more.
        return (GlideImageRequestBuilder) super.addListener(requestListener);
    }

    @Override
    public GlideImageRequestBuilder apply(BaseRequestOptions requestOptions) {
        return (GlideImageRequestBuilder) super.apply(requestOptions);
    }

    @Override
    public GlideImageRequestBuilder clone() {
        // Object.clone keeps the runtime class, so the copy is again a GlideImageRequestBuilder
        // and the cast succeeds.
        return (GlideImageRequestBuilder) super.clone();
    }

    @Override
    public GlideImageRequestBuilder decode(Class cls) {
        return (GlideImageRequestBuilder) super.decode(cls);
    }

    @Override
    public GlideImageRequestBuilder diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideImageRequestBuilder) super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideImageRequestBuilder downsample(DownsampleStrategy option) {
        return (GlideImageRequestBuilder) super.downsample(option);
    }

    @Override
    public GlideImageRequestBuilder error(Drawable drawable) {
        return (GlideImageRequestBuilder) super.error(drawable);
    }


    @Override
    public GlideImageRequestBuilder listener(RequestListener requestListener) {
        // Replaces any listeners set earlier with this single one.
        return (GlideImageRequestBuilder) super.listener(requestListener);
    }

    @Override
    public GlideImageRequestBuilder load(Uri uri) {
        return (GlideImageRequestBuilder) super.load(uri);
    }

    @Override
    public GlideImageRequestBuilder load(Object model) {
        return (GlideImageRequestBuilder) super.load(model);
    }

    @Override
    public GlideImageRequestBuilder lock() {
        // Once the builder is locked, further option calls on it throw IllegalStateException, so
        // change a clone instead.
        return (GlideImageRequestBuilder) super.lock();
    }

    @Override
    public GlideImageRequestBuilder onlyRetrieveFromCache(boolean flag) {
        // With true, the request fails rather than fetching from the source when the image is not
        // cached.
        return (GlideImageRequestBuilder) super.onlyRetrieveFromCache(flag);
    }

    @Override
    public GlideImageRequestBuilder optionalCenterCrop() {
        return (GlideImageRequestBuilder) super.optionalCenterCrop();
    }

    @Override
    public GlideImageRequestBuilder optionalCenterInside() {
        return (GlideImageRequestBuilder) super.optionalCenterInside();
    }

    @Override
    public GlideImageRequestBuilder optionalFitCenter() {
        return (GlideImageRequestBuilder) super.optionalFitCenter();
    }

    @Override
    public GlideImageRequestBuilder override(int width, int height) {
        return (GlideImageRequestBuilder) super.override(width, height);
    }

    @Override
    public GlideImageRequestBuilder placeholder(Drawable drawable) {
        return (GlideImageRequestBuilder) super.placeholder(drawable);
    }

    @Override
    public GlideImageRequestBuilder priority(Priority priority) {
        return (GlideImageRequestBuilder) super.priority(priority);
    }

    @Override
    public GlideImageRequestBuilder set(Option option, Object value) {
        return (GlideImageRequestBuilder) super.set(option, value);
    }

    @Override
    public GlideImageRequestBuilder signature(Key key) {
        return (GlideImageRequestBuilder) super.signature(key);
    }

    @Override
    public GlideImageRequestBuilder sizeMultiplier(float multiplier) {
        // The multiplier must lie between 0 and 1 and is applied to the target size; Glide rejects
        // values outside that range.
        return (GlideImageRequestBuilder) super.sizeMultiplier(multiplier);
    }

    @Override
    public GlideImageRequestBuilder skipMemoryCache(boolean skip) {
        return (GlideImageRequestBuilder) super.skipMemoryCache(skip);
    }

    @Override
    public GlideImageRequestBuilder transform(Transformation transformation) {
        return (GlideImageRequestBuilder) super.transform(transformation);
    }

    @Override
    public GlideImageRequestBuilder useAnimationPool(boolean flag) {
        return (GlideImageRequestBuilder) super.useAnimationPool(flag);
    }
}
