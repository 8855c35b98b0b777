package com.ellelor.minionfunnyringtones;

/**
 * The largest bitmap size the hardware canvas accepts, read by MaxTextureSizeLinearLayout.
 */
public class TextureSizeLimits
{
   public static int maxWidth;
   public static int maxHeight;
}
