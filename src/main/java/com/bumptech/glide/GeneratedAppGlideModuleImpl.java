/*
 * Glide's entry point to the app's configuration. Options come from the single MyGlideModule made
 * at construction. Components are registered first by FastImageLoader and then by that module.
 * Request managers are built as GlideRequestManager, which lets callers cast the result of
 * Glide.with to it. Manifest parsing is off and no module classes are excluded, so these two
 * sources alone configure Glide.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.elsaren.elsaren.GlideRequestManager;
import com.elsaren.elsaren.MyGlideModule;
import com.elsaren.elsaren.fastimage.FastImageLoader;

import java.util.Collections;
import java.util.Set;

/**
 * How Glide finds this app's modules (what Glide's annotation processor would generate): it
 * applies MyGlideModule, registers FastImageLoader's components and builds GlideRequestManager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyGlideModule appGlideModule;

    GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MyGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // A new FastImageLoader is made on every call; only its registerComponents is used.
        new FastImageLoader().registerComponents(context, glide, registry);
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The constructor reference fills RequestManagerFactory's build method, which is why
        // FastImageViewManager may cast Glide.with to GlideRequestManager.
        return GlideRequestManager::new;
    }
}
