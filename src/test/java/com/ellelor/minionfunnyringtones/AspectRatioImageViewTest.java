/*
 * Measures AspectRatioImageView under different MeasureSpec combinations to check how it sizes
 * itself from its drawable's intrinsic aspect ratio. view() builds the view from an attribute set
 * (ratio mode flags, optional width and height fractions, and a ratioParent naming
 * android:id/content) and gives it a GradientDrawable of a chosen intrinsic size; measure() runs
 * one measure pass and returns the measured width and height. Most tests leave the view without a
 * parent, and only the last one gives it an ancestor carrying that id.
 */
package com.ellelor.minionfunnyringtones;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  private AspectRatioImageView view(String mode, String widthRatio, String heightRatio, int w, int h) {
    AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.ratioParent, "@android:id/content");
    if (mode != null) b.addAttribute(R.attr.ratioMode, mode);
    // The two fractions are added together, so callers pass both or neither.
    if (widthRatio != null) b.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
    AspectRatioImageView v = new AspectRatioImageView(ctx, b.build());
    v.setImageDrawable(image(w, h));
    return v;
  }

  /**
   * setSize fixes the drawable's intrinsic width and height, which is what the view takes its
   * ratio from.
   */
  private static GradientDrawable image(int w, int h) {
    GradientDrawable d = new GradientDrawable();
    d.setSize(w, h);
    return d;
  }

  private static int[] measure(View v, int wMode, int w, int hMode, int h) {
    v.measure(View.MeasureSpec.makeMeasureSpec(w, wMode), View.MeasureSpec.makeMeasureSpec(h, hMode));
    return new int[] {v.getMeasuredWidth(), v.getMeasuredHeight()};
  }

  @Test public void widthRatioDerivesHeightFromWidth() {
    // The 200x100 image is 2:1; with width exactly 300 the height becomes 300 / 2 = 150, well
    // under the 1000 limit.
    assertArrayEquals(new int[] {300, 150}, measure(view("keepWidthRatio", null, null, 200, 100), EXACTLY, 300, AT_MOST, 1000));
  }

  @Test public void heightRatioDerivesWidthFromHeight() {
    // Same 2:1 image, driven the other way: height exactly 150 gives width 150 * 2 = 300.
    assertArrayEquals(new int[] {300, 150}, measure(view("keepHeightRatio", null, null, 200, 100), AT_MOST, 1000, EXACTLY, 150));
  }

  @Test public void bothRatiosFitInsideLimitsWithPadding() {
    AspectRatioImageView v = view("keepWidthRatio|keepHeightRatio", null, null, 200, 100);
    v.setPadding(10, 10, 10, 10);
    // Padding takes 20 from each axis, leaving 280x280; scaling 200x100 by the smaller factor 1.4
    // gives 280x140 of content, and adding the padding back gives 300x160.
    assertArrayEquals(new int[] {300, 160}, measure(v, AT_MOST, 300, AT_MOST, 300)); // scale min(1.4, 2.8)
  }

  @Test public void noDrawableNoSizeOrNoModeKeepSpecs() {
    AspectRatioImageView v = view("keepWidthRatio|keepHeightRatio", null, null, 0, 0);
    v.setImageDrawable(null);
    // With no drawable, with a ColorDrawable whose intrinsic size is -1, and with no ratio mode at
    // all, the view must keep the exact 300x200 specs unchanged.
    assertArrayEquals(new int[] {300, 200}, measure(v, EXACTLY, 300, EXACTLY, 200));
    v.setImageDrawable(new ColorDrawable()); // intrinsic size -1
    assertArrayEquals(new int[] {300, 200}, measure(v, EXACTLY, 300, EXACTLY, 200));
    assertArrayEquals(new int[] {300, 200}, measure(view(null, null, null, 200, 100), EXACTLY, 300, EXACTLY, 200));
  }

  @Test public void ancestorFractionsLimitOnlyWhenNotOne() {
    // mid sits between limit and the views, so the ancestor lookup has to walk past the direct
    // parent to reach the view with android:id/content.
    FrameLayout outer = new FrameLayout(ctx), limit = new FrameLayout(ctx), mid = new FrameLayout(ctx);
    limit.setId(android.R.id.content);
    outer.addView(limit, new FrameLayout.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
    limit.addView(mid);
    AspectRatioImageView v = view("keepWidthRatio|keepHeightRatio", "0.5", "0.5", 200, 100);
    AspectRatioImageView free = view("keepWidthRatio|keepHeightRatio", "1.0", "1.0", 200, 100);
    mid.addView(v);
    mid.addView(free);
    // The tree is measured first because a MATCH_PARENT ancestor contributes its measured height
    // (600), whereas the 400 width is a fixed layout size.
    outer.measure(View.MeasureSpec.makeMeasureSpec(1000, EXACTLY), View.MeasureSpec.makeMeasureSpec(600, EXACTLY));
    // fixed width 400 * 0.5 = 200 binds
    assertArrayEquals(new int[] {200, 100}, measure(v, AT_MOST, 1000, AT_MOST, 1000));
    // MATCH_PARENT height: measured 600 * 0.5 = 300 binds
    v.setImageDrawable(image(100, 200));
    // A 1:2 image under a 300 height cap gives width 300 / 2 = 150, so the 200 width cap does not
    // bind this time.
    assertArrayEquals(new int[] {150, 300}, measure(v, AT_MOST, 1000, AT_MOST, 1000));
    // Fractions of 1.0 add no ancestor limit, so free takes the full 1000 width cap and its 2:1
    // image gives 500, ignoring the 400-wide ancestor.
    assertArrayEquals(new int[] {1000, 500}, measure(free, AT_MOST, 1000, AT_MOST, 1000));
  }
}
