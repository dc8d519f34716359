/*
 * Wraps Glide's RequestBuilder so that its placeholder, fallback, circle crop, disk cache and
 * transition options keep returning this subclass. It also adds roundedCorners, which asks
 * MyGlideExtension for a rounded-corner transform and adds it to the request through apply.
 */
package com.lantetor.navcastslibrary.modules;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lantetor.navcastslibrary.model.MyGlideExtension;

/**
 * {@link RequestBuilder} whose options return this type, so the options of
 * {@link MyGlideExtension} can be chained with Glide's own.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {

  /**
   * Package-private, so only code in this package can create a builder.
   */
  GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  // The base methods return this same builder, so each cast only narrows the type for chaining.

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.placeholder(drawable);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> fallback(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.fallback(drawable);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> circleCrop() {
    return (GlideRequest<TranscodeType>) super.circleCrop();
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> transition(
      @NonNull TransitionOptions<?, ? super TranscodeType> options) {
    return (GlideRequest<TranscodeType>) super.transition(options);
  }

  /**
   * @see MyGlideExtension#roundedCorners(RequestOptions, Context, int)
   */
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> roundedCorners(Context context, int radius) {
    // The fresh RequestOptions holds only the rounding transform, and apply merges it into this
    // builder's existing options instead of replacing them. The radius is in dp, scaled by the
    // screen's horizontal dpi over 160: 8 dp at 320 xdpi gives 8 × 2 = 16 px.
    return (GlideRequest<TranscodeType>) apply(
        MyGlideExtension.roundedCorners(new RequestOptions(), context, radius));
  }
}
