package com.elsaren.elsaren;

// App-level Glide module; the default configuration is used.
public class MyGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
