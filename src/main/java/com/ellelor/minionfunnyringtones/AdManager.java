package com.ellelor.minionfunnyringtones;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network exists here, so no banner is placed and nothing is
 * refreshed.
 */
public class AdManager
{
   public static void onInterstitialFinished()
   {
   }

   public static void setupAds(Activity activity, LinearLayout adLayout)
   {
   }

   public static void onActivityRestart()
   {
   }
}
