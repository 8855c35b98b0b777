/*
 * Glide module that makes Glide decode images into ARGB_8888 bitmaps and registers no extra
 * components.
 */
package com.ellelor.minionfunnyringtones;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * Left empty, so no custom loaders or decoders are added.
   */
  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}
