package com.ellelor.minionfunnyringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
   /*
      Aspect Ratio ImageView class

      An ImageView that keeps the drawable's aspect ratio for its width, its height or both.

      Styled attributes (by index):
         0 - ratio mode flags: 1 = keep width ratio, 2 = keep height ratio
         1 - id of an ancestor view used to limit the size of this view (-1 = none)
         2 - fraction of the ancestor's width this view may take (default 1.0)
         3 - fraction of the ancestor's height this view may take (default 1.0)

      The ancestor limit only applies when one of the fractions differs from 1.0.
    */

   private final int ratioParentId;
   private final double widthRatio;
   private final double heightRatio;
   private final boolean useWidthRatio;
   private final boolean useHeightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);

      TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

      final int ratioMode = styles.getInt(R.styleable.AspectRatioImageView_ratioMode, 0);
      // The flags combine, so mode 3 enables both the width ratio and the height ratio.
      useWidthRatio = ((ratioMode & 1) == 1);
      useHeightRatio = ((ratioMode & 2) == 2);

      // View.NO_ID (-1) means no limiting ancestor, and onMeasure tests for exactly this value.
      ratioParentId = styles.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
      widthRatio = styles.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
      heightRatio = styles.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

      // The TypedArray must not be read after recycle, so every value is copied out first.
      styles.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
      int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
      int specWidth = MeasureSpec.getSize(widthMeasureSpec);
      int specHeight = MeasureSpec.getSize(heightMeasureSpec);

      int paddingHorizontal = this.getPaddingLeft() + this.getPaddingRight();
      int paddingVertical= this.getPaddingTop() + this.getPaddingBottom();

      // This is the content space left after padding. It goes negative when padding exceeds the
      // spec size.
      double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
      double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

      // When both fractions are exactly 1.0, the ancestor walk is skipped even if an id is set.
      if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
      {
         // Search for the ancestor with the ratio parent id
         View ratioParent = (View) getParent();
         // The walk climbs until an id matches or the root is passed. The first match ends the
         // search even when it has no layout params.
         while (ratioParent != null)
         {
            if (ratioParent.getId() == ratioParentId)
            {
               ViewGroup.LayoutParams layoutParams = ratioParent.getLayoutParams();
               if (layoutParams != null)
               {
                  double maxWidthTemp;
                  // A positive width is a fixed size. MATCH_PARENT and WRAP_CONTENT are negative,
                  // so the measured width is used instead. For example, 400 × 0.5 − 20 padding =
                  // 180.
                  if (layoutParams.width > 0)
                  {
                     maxWidthTemp = (layoutParams.width * widthRatio) - paddingHorizontal;
                  }
                  else
                  {
                     maxWidthTemp = (ratioParent.getMeasuredWidth() * widthRatio) - paddingHorizontal;
                  }

                  double maxHeightTemp;
                  if (layoutParams.height > 0)
                  {
                     maxHeightTemp = (layoutParams.height * heightRatio) - paddingVertical;
                  }
                  else
                  {
                     maxHeightTemp = (ratioParent.getMeasuredHeight() * heightRatio) - paddingVertical;
                  }

                  // The ancestor can only shrink each limit, never grow it. A non-positive result
                  // is ignored.
                  maxHeight = ((maxHeightTemp > 0.0) && (maxHeight > maxHeightTemp)) ? maxHeightTemp : maxHeight;
                  maxWidth = ((maxWidthTemp > 0.0) && (maxWidth > maxWidthTemp)) ? maxWidthTemp : maxWidth;
               }
               break;
            }
            ratioParent = (View) ratioParent.getParent();
         }
      }

      Drawable d = getDrawable();
      if (d != null)
      {
         if (useWidthRatio && useHeightRatio)
         {
            double imageWidth = d.getIntrinsicWidth();
            double imageHeight = d.getIntrinsicHeight();
            if (imageWidth > 0 && imageHeight > 0)
            {
               // The smaller scale fits the image inside both limits. For example, a 200×100 image
               // in 300×300 gives min(1.5, 3.0) = 1.5, which yields 300×150 plus padding. abs
               // keeps the scale positive when a limit is negative.
               double scale = Math.min(Math.abs(maxWidth / imageWidth), Math.abs(maxHeight / imageHeight));
               // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
               int width = (int) (imageWidth * scale + 0.5) + paddingHorizontal;
               int height = (int) (scale * imageHeight + 0.5) + paddingVertical;
               super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            else
            {
               // No usable image size - just use default measurements
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else if (useWidthRatio)
         {
            double imageWidth = d.getIntrinsicWidth();
            if (imageWidth > 0)
            {
               // Derive the height from the width and the image's aspect ratio
               double imageHeight = d.getIntrinsicHeight();
               // The height follows maxWidth, not the spec mode. For example, maxWidth 300 with a
               // 200×100 image gives 150 plus vertical padding. The width spec passes through
               // unchanged.
               int height = (int) (maxWidth * imageHeight / imageWidth + 0.5) + paddingVertical;
               super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            else
            {
               // No usable image width - use the original values
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else if (useHeightRatio)
         {
            double imageHeight = d.getIntrinsicHeight();
            if (imageHeight > 0)
            {
               // Derive the width from the height and the image's aspect ratio
               double imageWidth = d.getIntrinsicWidth();
               // The mirror of the width case. For example, maxHeight 150 with a 200×100 image
               // gives 300 plus horizontal padding.
               int width = (int) (imageWidth * maxHeight / imageHeight + 0.5) + paddingHorizontal;
               super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
            else
            {
               // No usable image height - use the original values
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else
         {
            // No ratio mode set
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }
      else
      {
         // No image, so leave the measurements as they are
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
