package com.lantetor.navcastslibrary.modules;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Application-level Glide module; its annotation lets Glide generate the
 * GlideRequests / GlideRequest / GlideOptions API.
 */
@GlideModule
public class NavAppGlideModule extends AppGlideModule {
}
