/*
 * Glide request manager whose builder methods return the typed GlideRequest instead of the base
 * RequestBuilder. Every builder is created in the as() override, and the inherited asBitmap,
 * asDrawable, asGif, asFile, load and download variants all go through it, so each override here
 * only casts the inherited result. setRequestOptions makes the stored default options a
 * GlideOptions object whatever type the caller passes in.
 */
package com.lantetor.navcastslibrary.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * {@link RequestManager} that hands out {@link GlideRequest} builders and wraps plain
 * {@link RequestOptions} in {@link GlideOptions}.
 */
public class GlideRequests extends RequestManager {
  /**
   * Hands every argument to RequestManager unchanged; the lifecycle decides when this manager's
   * requests pause, resume and clear.
   */
  public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  @CheckResult
  @NonNull
  public <ResourceType> GlideRequest<ResourceType> as(
      @NonNull Class<ResourceType> resourceClass) {
    // Uses the glide and context fields inherited from RequestManager and passes this manager, so
    // the builder reports back to it; the superclass's typed helpers call this method, which is
    // why their results can be cast to GlideRequest below.
    return new GlideRequest<ResourceType>(glide, this, resourceClass, context);
  }

  @Override
  @NonNull
  public GlideRequests applyDefaultRequestOptions(
      @NonNull RequestOptions requestOptions) {
    // The superclass merges the options into the current defaults and returns itself, so the cast
    // to GlideRequests always holds.
    return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
  }

  @Override
  @NonNull
  public GlideRequests setDefaultRequestOptions(
      @NonNull RequestOptions requestOptions) {
    // Unlike the apply variant, this replaces the defaults outright; the superclass stores them
    // through setRequestOptions below and returns itself.
    return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Bitmap> asBitmap() {
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
    // Each load overload is asDrawable() followed by load, so the result is a Drawable request
    // even for a Bitmap, string, Uri, file or byte array source.
    return (GlideRequest<Drawable>) super.load(bitmap);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
    return (GlideRequest<Drawable>) super.load(drawable);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> load(@Nullable String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> load(@Nullable Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> load(@Nullable File file) {
    return (GlideRequest<Drawable>) super.load(file);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> load(
      @RawRes @DrawableRes @Nullable Integer integer) {
    return (GlideRequest<Drawable>) super.load(integer);
  }

  @SuppressWarnings({"checkstyle:AbbreviationAsWordInName", "checkstyle:MethodName"})
  @Override
  @Deprecated
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable URL url) {
    return (GlideRequest<Drawable>) super.load(url);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> load(@Nullable byte[] bytes) {
    return (GlideRequest<Drawable>) super.load(bytes);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> load(@Nullable Object object) {
    return (GlideRequest<Drawable>) super.load(object);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<File> downloadOnly() {
    // downloadOnly and download yield File requests that fetch the source into the cache rather
    // than decoding it.
    return (GlideRequest<File>) super.downloadOnly();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<File> download(@Nullable Object object) {
    return (GlideRequest<File>) super.download(object);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<File> asFile() {
    return (GlideRequest<File>) super.asFile();
  }

  @SuppressWarnings("checkstyle:AbbreviationAsWordInName")
  @Override
  protected void setRequestOptions(@NonNull RequestOptions toSet) {
    // A GlideOptions argument is stored as is; any other RequestOptions is copied into a fresh
    // GlideOptions with apply, so a plain object with centerCrop set becomes a GlideOptions
    // carrying centerCrop, and the caller's object is not the one kept.
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }
}
