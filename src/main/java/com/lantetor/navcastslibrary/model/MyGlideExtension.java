package com.lantetor.navcastslibrary.model;

import android.content.Context;
import android.util.DisplayMetrics;

import com.bumptech.glide.annotation.GlideExtension;
import com.bumptech.glide.annotation.GlideOption;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide options of this library. GlideRequest.roundedCorners delegates here.
 */
@GlideExtension
public class MyGlideExtension {

    private MyGlideExtension() {
    }

    /**
     * Rounds the image corners by radius dp, converted to px from the horizontal dpi as
     * Podcast.loadRoundedImageIntoView sizes its letter tile. Returns the same options.
     */
    @GlideOption
    public static RequestOptions roundedCorners(RequestOptions options, Context context, int radius) {
        int px = Math.round(radius * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return options.transform(new RoundedCorners(px));
    }
}
