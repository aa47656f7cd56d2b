package com.elsaren.elsaren;

import T0.q_2;

import android.content.Context;

import com.bumptech.glide.l_2;

/**
 * Its factory methods return GlideImageRequestBuilder, so builders from this manager keep the
 * subclass type.
 */
public class GlideRequestManager extends l_2 {
    public GlideRequestManager(com.bumptech.glide.c_2 glide, T0.l_2 lifecycle, q_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public GlideImageRequestBuilder h(Class resourceClass) {
        // The casts in l, n and t below hold only if the superclass builds its requests through
        // this method.
        return new GlideImageRequestBuilder(d, this, resourceClass, e);
    }

    @Override
    public GlideImageRequestBuilder l() {
        return (GlideImageRequestBuilder) super.l();
    }

    @Override
    public GlideImageRequestBuilder n() {
        return (GlideImageRequestBuilder) super.n();
    }

    @Override
    public GlideImageRequestBuilder t(Object obj) {
        return (GlideImageRequestBuilder) super.t(obj);
    }

    @Override
    protected void y(W0.h_2 requestOptions) {
        // Options that are not GlideOptions are copied into a fresh GlideOptions, so the
        // superclass always receives that type.
        if (requestOptions instanceof GlideOptions) {
            super.y(requestOptions);
        } else {
            super.y(new GlideOptions().a(requestOptions));
        }
    }
}
