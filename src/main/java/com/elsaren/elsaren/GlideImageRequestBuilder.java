package com.elsaren.elsaren;

import G0.j_2;

import N0.o_2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.k_2;
import com.bumptech.glide.l_2;

/**
 * Every override only delegates to the superclass and casts the result, so chained calls keep this
 * subclass as their type. Each cast holds only while the superclass returns an instance of this
 * class.
 */
public class GlideImageRequestBuilder extends k_2 implements Cloneable {
    /**
     * Package-private, so instances are built by GlideRequestManager.h rather than by outside
     * callers.
     */
    GlideImageRequestBuilder(com.bumptech.glide.c_2 glide, l_2 requestManager, Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideImageRequestBuilder p0(W0.g_2 requestListener) {
        return (GlideImageRequestBuilder) super.p0(requestListener);
    }

    @Override
    public GlideImageRequestBuilder a(W0.a_2 requestOptions) {
        return (GlideImageRequestBuilder) super.a(requestOptions);
    }

    @Override
    public GlideImageRequestBuilder clone() {
        return (GlideImageRequestBuilder) super.clone();
    }

    @Override
    public GlideImageRequestBuilder d(Class cls) {
        return (GlideImageRequestBuilder) super.d(cls);
    }

    @Override
    public GlideImageRequestBuilder f(j_2 strategy) {
        return (GlideImageRequestBuilder) super.f(strategy);
    }

    @Override
    public GlideImageRequestBuilder g(o_2 option) {
        return (GlideImageRequestBuilder) super.g(option);
    }

    @Override
    public GlideImageRequestBuilder h(Drawable drawable) {
        return (GlideImageRequestBuilder) super.h(drawable);
    }


    @Override
    public GlideImageRequestBuilder C0(W0.g_2 requestListener) {
        return (GlideImageRequestBuilder) super.C0(requestListener);
    }

    @Override
    public GlideImageRequestBuilder D0(Uri uri) {
        return (GlideImageRequestBuilder) super.D0(uri);
    }

    @Override
    public GlideImageRequestBuilder E0(Object obj) {
        return (GlideImageRequestBuilder) super.E0(obj);
    }

    @Override
    public GlideImageRequestBuilder S() {
        return (GlideImageRequestBuilder) super.S();
    }

    @Override
    public GlideImageRequestBuilder T(boolean z9) {
        return (GlideImageRequestBuilder) super.T(z9);
    }

    @Override
    public GlideImageRequestBuilder U() {
        return (GlideImageRequestBuilder) super.U();
    }

    @Override
    public GlideImageRequestBuilder V() {
        return (GlideImageRequestBuilder) super.V();
    }

    @Override
    public GlideImageRequestBuilder W() {
        return (GlideImageRequestBuilder) super.W();
    }

    @Override
    public GlideImageRequestBuilder a0(int i9, int i10) {
        return (GlideImageRequestBuilder) super.a0(i9, i10);
    }

    @Override
    public GlideImageRequestBuilder b0(Drawable drawable) {
        return (GlideImageRequestBuilder) super.b0(drawable);
    }

    @Override
    public GlideImageRequestBuilder c0(com.bumptech.glide.h_2 priority) {
        return (GlideImageRequestBuilder) super.c0(priority);
    }

    @Override
    public GlideImageRequestBuilder g0(E0.g_2 option, Object obj) {
        return (GlideImageRequestBuilder) super.g0(option, obj);
    }

    @Override
    public GlideImageRequestBuilder h0(E0.f_2 decodeFormat) {
        return (GlideImageRequestBuilder) super.h0(decodeFormat);
    }

    @Override
    public GlideImageRequestBuilder i0(float multiplier) {
        return (GlideImageRequestBuilder) super.i0(multiplier);
    }

    @Override
    public GlideImageRequestBuilder j0(boolean z9) {
        return (GlideImageRequestBuilder) super.j0(z9);
    }

    @Override
    public GlideImageRequestBuilder k0(E0.l_2 transformation) {
        return (GlideImageRequestBuilder) super.k0(transformation);
    }

    @Override
    public GlideImageRequestBuilder o0(boolean z9) {
        return (GlideImageRequestBuilder) super.o0(z9);
    }
}
