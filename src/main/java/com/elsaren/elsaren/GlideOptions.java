package com.elsaren.elsaren;

import E0.l_2;

import G0.j_2;

import N0.o_2;

import android.graphics.drawable.Drawable;

// Request options whose overrides return this type so that calls can be chained.
public final class GlideOptions extends W0.h_2 implements Cloneable {
    /**
     * Every override calls the superclass and casts the result to GlideOptions, adding no
     * behaviour of its own. Each chaining method needs such an override so that calls keep this
     * type.
     */
    @Override
    public GlideOptions T(boolean value) {
        return (GlideOptions) super.T(value);
    }

    @Override
    public GlideOptions U() {
        return (GlideOptions) super.U();
    }

    @Override
    public GlideOptions V() {
        return (GlideOptions) super.V();
    }

    @Override
    public GlideOptions W() {
        return (GlideOptions) super.W();
    }

    @Override
    public GlideOptions Z(int value) {
        return (GlideOptions) super.Z(value);
    }

    @Override
    public GlideOptions a0(int first, int second) {
        return (GlideOptions) super.a0(first, second);
    }

    @Override
    public GlideOptions b0(Drawable drawable) {
        return (GlideOptions) super.b0(drawable);
    }

    @Override
    public GlideOptions c0(com.bumptech.glide.h_2 value) {
        return (GlideOptions) super.c0(value);
    }

    @Override
    public GlideOptions g0(E0.g_2 key, Object value) {
        return (GlideOptions) super.g0(key, value);
    }

    @Override
    public GlideOptions h0(E0.f_2 value) {
        return (GlideOptions) super.h0(value);
    }

    @Override
    public GlideOptions i0(float value) {
        return (GlideOptions) super.i0(value);
    }

    @Override
    public GlideOptions j0(boolean value) {
        return (GlideOptions) super.j0(value);
    }

    @Override
    public GlideOptions k0(l_2 value) {
        return (GlideOptions) super.k0(value);
    }

    @Override
    public GlideOptions o0(boolean value) {
        return (GlideOptions) super.o0(value);
    }

    @Override
    public GlideOptions a(W0.a_2 other) {
        return (GlideOptions) super.a(other);
    }

    @Override
    public GlideOptions b() {
        return (GlideOptions) super.b();
    }

    /**
     * clone is overridden too, so copies also keep chaining as GlideOptions.
     */
    @Override
    public GlideOptions clone() {
        return (GlideOptions) super.clone();
    }

    @Override
    public GlideOptions d(Class type) {
        return (GlideOptions) super.d(type);
    }

    @Override
    public GlideOptions f(j_2 value) {
        return (GlideOptions) super.f(value);
    }

    @Override
    public GlideOptions g(o_2 value) {
        return (GlideOptions) super.g(value);
    }

    @Override
    public GlideOptions h(Drawable drawable) {
        return (GlideOptions) super.h(drawable);
    }

    @Override
    public GlideOptions S() {
        return (GlideOptions) super.S();
    }
}
