/*
 * Makes every request builder a GlideImageRequestBuilder by creating them in as. Routes each
 * options object given to setRequestOptions through the GlideOptions class before storing it.
 */
package com.elsaren.elsaren;

import com.bumptech.glide.manager.RequestManagerTreeNode;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestManager extends RequestManager {
    public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public GlideImageRequestBuilder as(Class resourceClass) {
        // The casts in asBitmap, asDrawable and load below hold only if the superclass builds its requests through
        // this method.
        return new GlideImageRequestBuilder(glide, this, resourceClass, context);
    }

    @Override
    public GlideImageRequestBuilder asBitmap() {
        return (GlideImageRequestBuilder) super.asBitmap();
    }

    @Override
    public GlideImageRequestBuilder asDrawable() {
        return (GlideImageRequestBuilder) super.asDrawable();
    }

    @Override
    public GlideImageRequestBuilder load(Object model) {
        return (GlideImageRequestBuilder) super.load(model);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // A GlideOptions object is stored as given. Any other RequestOptions is copied by apply
        // into a new GlideOptions, so the same values end up held by an object of that class.
        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
        }
    }
}
