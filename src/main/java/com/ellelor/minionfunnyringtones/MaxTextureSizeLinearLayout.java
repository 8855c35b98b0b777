/*
 * A LinearLayout that, on its first draw on a hardware-accelerated canvas, stores the canvas's
 * maximum bitmap width and height in TextureSizeLimits and then turns drawing back off.
 */
package com.ellelor.minionfunnyringtones;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
  
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // LinearLayout skips onDraw by default, so this makes sure onDraw runs once.
    setWillNotDraw(false);
  }
  
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }
  
  // Records the hardware canvas's maximum bitmap size on the first draw, then stops drawing.
  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    // isHardwareAccelerated needs API 14. A software canvas leaves the stored limits unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
      TextureSizeLimits.maxWidth = canvas.getMaximumBitmapWidth();
      TextureSizeLimits.maxHeight = canvas.getMaximumBitmapHeight();
    }
    setWillNotDraw(true);
  }
}
