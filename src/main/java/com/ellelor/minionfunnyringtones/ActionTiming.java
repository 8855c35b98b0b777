package com.ellelor.minionfunnyringtones;

/**
 * When an interstitial's pending action runs.
 */
public class ActionTiming
{
   public static final int BEFORE_SHOW = 0;
   public static final int AFTER_SHOW = 1;
   public static final int ON_CLOSE = 2;
   public static final int ON_CLOSE_OR_ERROR = 3;
}
