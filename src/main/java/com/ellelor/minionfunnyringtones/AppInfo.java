package com.ellelor.minionfunnyringtones;

import android.content.Context;
import android.util.TypedValue;

public class AppInfo
{
   /** The theme's primary colour, or -1 when the theme has none. */
   public static int getThemeColor(Context context)
   {
      TypedValue value = new TypedValue();
      if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true))
      {
         return value.data;
      }
      return -1;
   }

   /** The app's label, shared when there is no track text. */
   public static String getAppName(Context context, int themeColor)
   {
      return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
   }
}
