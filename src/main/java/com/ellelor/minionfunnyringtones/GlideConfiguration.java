package com.ellelor.minionfunnyringtones;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
  @Override
  public final void a(f_2 r) {
    // Decodes images at four bytes per pixel, trading memory for colour depth.
    r.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
