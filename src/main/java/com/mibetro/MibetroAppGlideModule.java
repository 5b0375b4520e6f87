package com.mibetro;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module: GeneratedAppGlideModuleImpl wraps it, which gives Glide the factory
 * for GlideRequests. It keeps Glide's default options and components.
 */
@GlideModule
public final class MibetroAppGlideModule extends AppGlideModule {
}
