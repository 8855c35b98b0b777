/*
 * Checks two small hooks: MaxTextureSizeLinearLayout copies a canvas's maximum bitmap size into
 * the static TextureSizeLimits fields only when the canvas is hardware accelerated, and
 * GlideConfiguration makes Glide prefer ARGB_8888 decoding.
 */
package com.ellelor.minionfunnyringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewAndLibraryHooksTest {
  @Test public void maxTextureSizeReadFromHardwareCanvasOnly() {
    MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
    // The limits are static and shared across tests, so they are reset before a software canvas
    // draw, which must leave them at 0.
    TextureSizeLimits.maxWidth = TextureSizeLimits.maxHeight = 0;
    layout.onDraw(new Canvas());
    assertEquals(0, TextureSizeLimits.maxWidth);
    assertTrue(layout.willNotDraw());
    // A subclassed canvas posing as hardware accelerated, with known limits of 4096 by 2048.
    layout.onDraw(new Canvas() {
      @Override public boolean isHardwareAccelerated() { return true; }
      @Override public int getMaximumBitmapWidth() { return 4096; }
      @Override public int getMaximumBitmapHeight() { return 2048; }
    });
    assertEquals(4096, TextureSizeLimits.maxWidth);
    assertEquals(2048, TextureSizeLimits.maxHeight);
  }

  @Test public void glideDecodesArgb8888() {
    GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
    new GlideConfiguration().applyOptions(RuntimeEnvironment.getApplication(), builder);
    // decodeFormat is private in GlideBuilder, so it is read by reflection.
    assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
  }
}
