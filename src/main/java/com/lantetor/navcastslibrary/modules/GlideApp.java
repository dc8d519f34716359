package com.lantetor.navcastslibrary.modules;

import android.view.View;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point to this app's Glide API. Glide builds its request managers through the factory of
 * com.bumptech.glide.GeneratedAppGlideModuleImpl, so every manager is a {@link GlideRequests}.
 */
public final class GlideApp {
  private GlideApp() {
  }

  @NonNull
  public static GlideRequests with(@NonNull View view) {
    return (GlideRequests) Glide.with(view);
  }
}
