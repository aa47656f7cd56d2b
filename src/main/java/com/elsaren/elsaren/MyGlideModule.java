package com.elsaren.elsaren;

import com.bumptech.glide.module.AppGlideModule;

// App-level Glide module; the default configuration is used.
public class MyGlideModule extends AppGlideModule {
}
