package com.ellelor.minionfunnyringtones;

public class Styleables
{
   public static class Attrs
   {
      /** Ratio mode, limiting ancestor, width fraction, height fraction, in that order. */
      public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
   }
}
